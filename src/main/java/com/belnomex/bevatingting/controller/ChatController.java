/*
 * Handles chat-related requests: creating or joining a chat group, fetching an upload token,
 * uploading a file to cloud storage through the Qiniu UploadManager, and sending a device command.
 * loadPageData dispatches on a Keys string to one private method per action. Each method reads its
 * inputs from the Bundle and does its request. It then reports success or failure under the same
 * key along with the Bundle. The group and command posts send form fields plus a "sign" field that
 * getSign builds from those fields and the config's hash. A single static instance is reused and
 * rebound to the calling activity.
 */
package com.belnomex.bevatingting.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatCmdResult;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.CloudStorage;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.gy.utils.http.OnRequestListener;
import com.gy.utils.log.LogUtils;
import com.gy.utils.security.MD5Utils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatController extends BaseTtController {

    /**
     * Each key selects one action in loadPageData and labels its result or error.
     */
    public static class Keys {
        public static final String CreateChatGroup = "CreateChatGroup";
        public static final String JoinChatGroup = "JoinChatGroup";
        public static final String UpToken = "UpToken";
        public static final String UploadFile = "UploadFile";
        public static final String SendCommand = "SendCommand";
    }

    /**
     * The first call creates the shared instance. Later calls rebind it to the new activity
     * instead of making another, so one controller serves every chat screen.
     */
    public static ChatController getInstance(FragmentActivity activity) {
        if (null == mInstance) {
            mInstance = new ChatController(activity);
        } else {
            mInstance.bindActivity(activity);
        }

        return mInstance;
    }

    private static ChatController mInstance;

    private ChatController(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void loadPageData(String key, Object params) {
        LogUtils.d("tt.debug", "chat : " + key);
        switch (key) {
            case Keys.CreateChatGroup:
                // Unlike the album loaders, none of these branches checks params for null: each
                // method reads the Bundle directly, so callers must pass a non-null Bundle.
                final Bundle createChatGrouopBundle = (Bundle) params;

                createChatGroup(createChatGrouopBundle);
                break;

            case Keys.JoinChatGroup:
                final Bundle joinChatGrouopBundle = (Bundle) params;

                joinChatGroup(joinChatGrouopBundle);
                break;

            case Keys.UpToken:
                final Bundle upTokenBundle = (Bundle) params;

                loadUpToken(upTokenBundle);
                break;

            case Keys.UploadFile:
                final Bundle uploadSettingsBundle = (Bundle) params;

                uploadFile(uploadSettingsBundle);
                break;

            case Keys.SendCommand:
                final Bundle sendCommandBundle = (Bundle) params;

                sendCommand(sendCommandBundle);
                break;
        }
    }

    /**
     * Builds a signature from the map's non-empty entries. Keys are sorted in natural String order
     * and joined as "&key=value", the hash is appended with no separator, the leading "&" is
     * dropped, and the result is MD5-hashed. Example: {uuid=a, dsn=d, head="", nickName=n} with
     * hash "H" gives "dsn=d&nickName=n&uuid=aH" before hashing. Any exception is caught and the
     * initial empty sign is returned.
     */
    public static String getSign(Map<String, String> map, String hash) {
        String sign = "";
        try {
            Set<String> set = map.keySet();
            List<String> list = new ArrayList<String>(set);
            Collections.sort(list);
            StringBuilder beforeSign = new StringBuilder();
            for (String key : list) {
                String _value = map.get(key);
                // Null and empty values are left out of the signed string, so a field sent empty
                // does not change the signature.
                if (null == _value || "".equals(_value)) {
                    continue;
                }
                beforeSign.append("&").append(key).append("=").append(_value);
            }
            beforeSign.append(hash);
            // Starting at index 1 removes the "&" written before the first pair.
            String value = beforeSign.substring(1, beforeSign.length());
            sign = MD5Utils.getStringMD5(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    private void createChatGroup(final Bundle extra) {
        final String deviceUniq = extra.getString("uuid");
        final String nickName = extra.getString("nickName");
        final String head = extra.getString("head");
        final String dsn = extra.getString("dsn");

        Map<String, String> postKVs = new HashMap<>();
        postKVs.put("dsn", dsn);
        postKVs.put("head", head);
        postKVs.put("nickName", nickName);
        postKVs.put("uuid", deviceUniq);

        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();

        // The sign is computed before "sign" is added to the map, so it never signs itself.
        String sign = getSign(postKVs, ttUrlConfig.hash);

        postKVs.put("sign", sign);

        String urlString = ttUrlConfig.createGroup;

        // The signed fields are posted as a form and the response is parsed into a ChatGroup bean.
        BTApplication.getHttpUtils().postObject(urlString, postKVs, ChatGroup.class, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object bean) {
                ChatController.this.onLoadSuccess(ChatController.Keys.CreateChatGroup, bean, extra);
            }

            @Override
            public void onError(String message) {
                ChatController.this.onLoadError(ChatController.Keys.CreateChatGroup, extra);
            }
        });
    }

    /**
     * Sends the same four signed fields as createChatGroup; only the target URL from the config
     * differs.
     */
    private void joinChatGroup(final Bundle extra) {
        final String deviceUniq = extra.getString("uuid");
        final String nickName = extra.getString("nickName");
        final String head = extra.getString("head");
        final String dsn = extra.getString("dsn");

        Map<String, String> postKVs = new HashMap<>();
        postKVs.put("dsn", dsn);
        postKVs.put("head", head);
        postKVs.put("nickName", nickName);
        postKVs.put("uuid", deviceUniq);

        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();

        String sign = getSign(postKVs, ttUrlConfig.hash);

        postKVs.put("sign", sign);

        String urlString = ttUrlConfig.joinGroup;

        BTApplication.getHttpUtils().postObject(urlString, postKVs, ChatGroup.class, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object bean) {
                ChatController.this.onLoadSuccess(ChatController.Keys.JoinChatGroup, bean, extra);
            }

            @Override
            public void onError(String message) {
                ChatController.this.onLoadError(ChatController.Keys.JoinChatGroup, extra);
            }
        });
    }

    private void loadUpToken(final Bundle extra) {
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();

        String urlString = ttUrlConfig.upToken;

        // The token is fetched as raw JSON rather than as a bean because the wanted object sits
        // nested inside the response.
        BTApplication.getHttpUtils().getJson(urlString, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object bean) {
                JSONObject jsonObj = (JSONObject) bean;

                try {
                    JSONObject dataObject = jsonObj.getJSONObject("data");

                    // The response must hold a "data" object whose "cloudstorage" member is a JSON
                    // string; that string is parsed into CloudStorage. Any missing member or bad
                    // cast lands in the catch and is reported as an error.
                    CloudStorage cloudStorage = (CloudStorage) BTApplication.getHttpUtils().jsonStr2Object(CloudStorage.class, dataObject.getString("cloudstorage"));

                    ChatController.this.onLoadSuccess(Keys.UpToken, cloudStorage, extra);

                } catch (Exception e) {
                    ChatController.this.onLoadError(Keys.UpToken, extra);
                }
            }

            @Override
            public void onError(String message) {
                ChatController.this.onLoadError(Keys.UpToken, extra);
            }
        });
    }

    private void uploadFile(final Bundle extra) {
        String filePath = extra.getString("path");
        String token = extra.getString("token");

        // A new UploadManager is made per call. Passing null as the key leaves the stored name to
        // the upload service, which is why the key is read back from the response on success.
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(filePath, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                try {
                    // A response whose info is not OK counts as failure. On success only the
                    // stored object's "key" string is returned, not the whole response.
                    if (!info.isOK()) {
                        ChatController.this.onLoadError(Keys.UploadFile, extra);
                    } else {
                        String objKey = response.getString("key");
                        ChatController.this.onLoadSuccess(Keys.UploadFile, objKey, extra);
                    }
                } catch (JSONException jsonException) {
                    ChatController.this.onLoadError(Keys.UploadFile, extra);
                }
            }

        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            // Progress updates are received but ignored.
            @Override
            public void progress(String key, double percent) {
                ;
            }

        }, new UpCancellationSignal() {
            // Always returning false means an upload started here is never cancelled.
            @Override
            public boolean isCancelled() {
                return false;
            }
        }));
    }


    /**
     * Posts the five command fields plus their sign and parses the reply into ChatCmdResult.
     */
    private void sendCommand(final Bundle extra) {
        String device = extra.getString("device");
        String commandId = extra.getString("commandId");
        String dsn = extra.getString("dsn");
        String userId = extra.getString("userId");
        String content = extra.getString("content");

        Map<String, String> postKVs = new HashMap<>();
        postKVs.put("device", device);
        postKVs.put("commandId", commandId);
        postKVs.put("dsn", dsn);
        postKVs.put("userId", userId);
        postKVs.put("content", content);

        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();

        String sign = getSign(postKVs, ttUrlConfig.hash);

        postKVs.put("sign", sign);

        String urlString = ttUrlConfig.sendCommand;

        BTApplication.getHttpUtils().postObject(urlString, postKVs, ChatCmdResult.class, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object bean) {
                ChatController.this.onLoadSuccess(ChatController.Keys.SendCommand, bean, extra);
            }

            @Override
            public void onError(String message) {
                ChatController.this.onLoadError(ChatController.Keys.SendCommand, extra);
            }
        });
    }

}
