/*
 * Runs a voice-dialog client. It sets up the connection once, sends request packages and plays
 * back the replies one item at a time. Replies reach the shared handler as message 200. Anything
 * other than an ack goes through the client listener into msgQueue, and message 201 takes one
 * queued item at a time. When speech or audio finishes, the handler either posts 201 again or
 * hands control to the listen callback. All state is static and shared: isProcessing marks an item
 * in progress, needListen carries the current item's listen flag, and jsonObject holds what
 * onStart reports. initSDK must run before sendRequest, which uses the context and location helper
 * it sets.
 */
package com.lorvato.xlsdk.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lorvato.BusinessBootApplication;
import com.lorvato.ds.PackageContent;
import com.lorvato.ds.RedHarePackage;
import com.lorvato.ds.RedHarePackageHelper;
import com.lorvato.express.RedHareExpressManager;
import com.lorvato.mqtt.ErrorCode;
import com.lorvato.xlsdk.Entity.Config;
import com.lorvato.xlsdk.Entity.MessageType;
import com.lorvato.xlsdk.Entity.MessageWhat;
import com.lorvato.xlsdk.UCControl.ApiClient;
import com.lorvato.xlsdk.log.LogWorker;
import com.lorvato.xlsdk.log.MessageQueue;
import com.lorvato.xlsdk.logHtml.LogHtml;
import com.lorvato.xlsdk.service.RecordUploadService;
import com.lorvato.xlsdk.tts.TTSListener;
import com.lorvato.xlsdk.util.InfoUtil;
import com.lorvato.xlsdk.util.LocationUtil;
import com.lorvato.xlsdk.util.MusicPlayer;
import com.lorvato.xlsdk.util.NetworkUtil;
import com.lorvato.xlsdk.util.SpeechManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class XLManager {
    private static Context mContext;
    private static ClientListener mListener;
    private static ImageViewCallBack ivCallBack;
    private static AsrListenCallBack asrListenCallBack = null;
    private static LocationUtil locationUtil;
    /**
     * mUserId is set only by the getUserId callbacks. On a final failure it holds the exception
     * message, and sendRequest stamps every outgoing package with its current value.
     */
    private static String mUserId = "",SHA1="",packageName="",secretKey="";
    private static String mDeployment = "",ipAddress = "";
    /**
     * resultList holds the last reply's content list after the client listener has processed it. A
     * null or empty result from the listener queues nothing.
     */
    private static List<PackageContent> resultList = new ArrayList<PackageContent>();
    /**
     * needListen is set per queued item in case 201. After speech or audio finishes it decides
     * between posting 201 for the next item and calling actListen.
     */
    private static boolean needListen= false;
    private static MessageQueue msgQueue = new MessageQueue();
    private static TtsEffectCallBack ttsEffectCallBack = null;
    /**
     * jsonObject is reused across items and never cleared. Its face is rewritten for every item,
     * but msg_type only for play_tts and play_audio, so onStart reports whatever type was set
     * last.
     */
    private static JSONObject jsonObject = new JSONObject();
    /**
     * isProcessing is true while a queued item is being handled. Case 200 posts 201 only when it
     * is false, so new replies wait behind a playing item; the dialog control methods and
     * sendRequest reset it.
     */
    private static boolean isProcessing = false;
    /**
     * count holds the timeout retries for the user-id request. It is shared by all attempts and
     * reset when any response arrives.
     */
    private static int count = 0;
    /**
     * ttsListener is registered on the TTS manager just before each startTTS in case 201.
     */
    private static TTSListener ttsListener = new TTSListener() {
        @Override
        public void onSpeechStart() {
            if(ttsEffectCallBack!=null)
                ttsEffectCallBack.onStart(jsonObject.toString());
        }
        @Override
        public void onSpeechFinish() {
            if(ttsEffectCallBack!=null)
                ttsEffectCallBack.onFinish();
            // After speech, a no_listen item moves on to the next queued item. Otherwise
            // isProcessing is cleared and listening starts, leaving later items queued. With
            // needListen true and no listen callback set, neither happens and isProcessing stays
            // true.
            if(!needListen){
                handler.sendEmptyMessage(201);
            }else{
                if(asrListenCallBack!=null){
                    isProcessing=false;
                    asrListenCallBack.actListen();
                }
            }
        }
        @Override
        public void onSpeechError(int errorCode, String errorDescription) {
            if(ttsEffectCallBack!=null)
                ttsEffectCallBack.onError(errorCode, errorDescription);
        }
    };
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * XLManager, so that thread must have one. All queue handling runs on it, one message at a
     * time.
     */
    private static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 200://收到云端回包
                    RedHarePackage redHarePackage = (RedHarePackage) msg.obj;//返回的数据包
                    // An ack package reports an error taken from the first content's error_code.
                    // isProcessing is reset only if parsing and the listener call succeed; an
                    // exception is just printed.
                    if(redHarePackage.getPackageMeta().getPackageType().equals("ack")){
                        try {
                            String json = redHarePackage.getPackageContentList().get(0).get("error_code");
                            ErrorCode errorCode = ErrorCode.createInstance(json);
                            mListener.onError(errorCode.getCode(),errorCode.getDescription());
                            isProcessing = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        Log.e("Process",redHarePackage.toString());
                        // The client listener may rewrite, filter or replace the list. Without a
                        // listener the raw reply list is queued.
                        resultList = redHarePackage.getPackageContentList();//得到回包中的pc列表
                        //用户自己处理
                        if(mListener!=null)
                            resultList = mListener.clientProcess(resultList);
                        if(resultList!=null && resultList.size()>0){
                            msgQueue.adds(resultList);
                            // Draining starts only when idle. Otherwise the running item's
                            // completion posts 201 and picks the new items up in order.
                            if (!isProcessing) {
                                handler.sendEmptyMessage(201);
                            }
                        }
                    }
                    break;
                case 201://回调协议播放语音，play_tts，play_audio
                    try {
                        PackageContent pc = msgQueue.takeNext();//得到pc
                        // A null item means the queue is empty, so the client goes idle and starts
                        // listening only if the last item left needListen true.
                        if(pc==null){
                            isProcessing=false;
                            if(asrListenCallBack!=null && needListen){
                                asrListenCallBack.actListen();
                            }
                            return;
                        }
                        // Items that finish at once (play_img, no_listen, restore) post 201
                        // again themselves. play_tts and play_audio wait for onSpeechFinish or 203
                        // to post it, or to start listening instead.
                        isProcessing=true;
                        String needListenFlag = pc.get("action_after_execution");//是否听音标志
                        // A missing, empty or continue_listen flag means listen afterwards, and
                        // no_listen means don't. Any other value keeps needListen from the
                        // previous item.
                        if(needListenFlag==null||needListenFlag.equals("")||needListenFlag.equals("continue_listen"))
                            needListen = true;
                        else if(needListenFlag.equals("no_listen"))
                            needListen = false;
                        // A parse failure here, or any missing key below, lands in the catch at
                        // the end. No 201 is posted then and isProcessing stays true until a
                        // control method or sendRequest resets it.
                        JSONObject obj = new JSONObject(pc.get("msg_content").toString());
                        //把云返回的表情放进去
                        if(obj.has("face"))
                            jsonObject.put("face", obj.get("face").toString());
                        else
                            jsonObject.put("face","talk");
                        String msg_type=pc.get("msg_type").toString();
                        if(msg_type.equals(MessageType.PLAY_TTS)){
                            jsonObject.put("msg_type","play_tts");
                            // An audio_url key wins over content even when it is empty, in which
                            // case nothing is played and the next item follows.
                            if(obj.has("audio_url")){
                                String audioUrl = obj.get("audio_url").toString();
                                if(!audioUrl.equals("")){
                                    MusicPlayer.getInstance().playUrl(audioUrl);
                                }else{
                                    handler.sendEmptyMessage(201);
                                }
                            }else{
                                // A play_tts item with neither audio_url nor content plays nothing
                                // and posts no 201, so the chain pauses there.
                                if(obj.has("content")){
                                    String txt=obj.get("content").toString();
                                    if(txt==null||txt.equals("")){
                                        handler.sendEmptyMessage(201);
                                        return;
                                    }
                                    SpeechManager.getTTSManager().setTTSListener(ttsListener);
                                    SpeechManager.getTTSManager().startTTS(txt);
                                }
                            }
                        }else if(msg_type.equals(MessageType.PLAY_IMG)){//播放图片，play_img
                            if(ivCallBack!=null){
                                // With no image callback, play_img is skipped, but 201 is still
                                // posted either way so the queue keeps moving.
                                if(obj.get("type").equals("clear")){
                                    ivCallBack.clearImage();
                                }else if(obj.get("type").equals("replace")){
                                    ivCallBack.showImage(obj.get("img_url").toString());
                                }else{
                                    ivCallBack.clearImage();
                                    LogWorker.error("unknown type","play_img:msg_type:type");
                                }
                            }
                            handler.sendEmptyMessage(201);
                        }else if(msg_type.equals(MessageType.PLAY_AUDIO)){//播放音频，play_audio
                            jsonObject.put("msg_type","play_audio");
                            // Completion arrives as MUSIC_START and MUSIC_FINISH on this handler,
                            // because initSDK registered it as MusicPlayer's callback.
                            MusicPlayer.getInstance().playUrl(obj.get("audio_url").toString());
                            LogHtml.i("XLManager","play_audio");
                        }else if (msg_type.equals(MessageType.RESTORE)){//状态回滚
                            JSONArray jsonArray = obj.getJSONArray("restore_list");
                            for(int i = 0; i < jsonArray.length();i++){
                                // Each "img" entry clears the image and every other entry is
                                // ignored; the list then posts one 201.
                                switch (jsonArray.get(i).toString()){
                                    case "img":
                                        if(ivCallBack!=null){
                                            ivCallBack.clearImage();
                                        }
                                        break;
                                }
                            }
                            handler.sendEmptyMessage(201);
                        }else if(msg_type.equals(MessageType.CONTINUE_LISTEN)){
                            // continue_listen starts listening without posting 201 and leaves
                            // isProcessing true, so items queued after it wait for the next 201.
                            if(asrListenCallBack!=null){
                                asrListenCallBack.actListen();
                            }
                        }else if(msg_type.equals(MessageType.NO_LISTEN)){
                            // no_listen only skips ahead; needListen was already set to false
                            // above when its action flag said so.
                            handler.sendEmptyMessage(201);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MessageWhat.MUSIC_START://播放音乐onStart
                    // Reports the current face and type to the effect callback, just as
                    // onSpeechStart does for TTS.
                    LogHtml.i("XLManager play_audio","onStart");
                    if(ttsEffectCallBack!=null)
                        ttsEffectCallBack.onStart(jsonObject.toString());
                    break;
                case MessageWhat.MUSIC_FINISH://播放音乐onFinish
                    LogHtml.i("XLManager play_audio","onFinish");
                    // Same decision as onSpeechFinish, made when music playback ends.
                    if(!needListen){
                        handler.sendEmptyMessage(201);
                    }else{
                        if(asrListenCallBack!=null){
                            isProcessing=false;
                            asrListenCallBack.actListen();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * 初始化SDK
     * @param context
     * @param deployment
     */
    public static void initSDK(Context context,String deployment){
        // Any exception during setup is turned into a string and logged to both LogHtml and
        // LogWorker. Steps after the failing one do not run.
        try {
            mContext = context;
            mDeployment = deployment;
            locationUtil = new LocationUtil(mContext);
            Config.DEPLOYMENT=deployment;
            packageName = mContext.getPackageName();
            // Only the first signing signature is hashed. The SHA1 string goes into Config and
            // later into the connection properties.
            SHA1 = InfoUtil.getSignatureString(InfoUtil.getSignatures(mContext)[0],"SHA1");
            Config.SIGNATURE=SHA1;
            Config.DEVICE_ID = InfoUtil.getDeviceId(mContext);
            ipAddress =InfoUtil.getIpAddress(mContext);
            //com.lorvato.xl.secretKey
            secretKey = InfoUtil.getMetaData(mContext,"com.lorvato.xl.secretKey");
            // Without the secret-key metadata, setup stops after a toast. The user-id lookup,
            // upload service, handler registration and connection are all skipped.
            if(secretKey==null||secretKey.equals("")){
                Toast.makeText(mContext,"secretkey未配置,请配置后再初始化!",Toast.LENGTH_SHORT).show();
                return ;
            }
            // The lookup runs on its own thread, so the LogWorker.init call below may read
            // Config.USER_ID before the response has set it.
            getUserId();
            //开启上传log的服务
            Intent intent = new Intent(mContext, RecordUploadService.class);
            intent.setAction("com.lorvato.xlsdk.upload.ACTION_UPLOAD");
            mContext.startService(intent);
            // Gives the shared handler to CustomerClient; MusicPlayer gets the same handler below.
            CustomerClient.getInstance().setHandler(handler);
            LogHtml.init("lorvato");
            LogWorker.init(ipAddress,"openSDK","1.0",packageName,Config.DEVICE_ID,Config.USER_ID,Config.DEPLOYMENT,"");
            MusicPlayer.getInstance().setCallback(handler);
            // Identity and client properties are passed to BusinessBootApplication together with
            // the deployment value.
            Properties userProperties = new Properties();
            userProperties.put("packageName",packageName);
            userProperties.put("signature",SHA1);
            userProperties.put("secretKey",secretKey);
            userProperties.put("deviceId",Config.DEVICE_ID);
            userProperties.put("clientType", "Android phone");
            userProperties.put("clientVersion", "v1.0.0");
            userProperties.put("processor","com.lorvato.xlsdk.client.ResponseClient");
            try {
                // A connection failure is caught here, so setup up to this point stays in effect
                // and INIT_MESSAGE records the failure text.
                BusinessBootApplication businessBootApplication = new BusinessBootApplication(mDeployment,userProperties);
                RecordUploadService.setBusinessBootApplication(businessBootApplication);
                Config.INIT_MESSAGE="初始化成功";
                LogHtml.i("CreateConnect",Config.INIT_MESSAGE);
                Log.e("XLManager", "初始化成功");
            } catch (Exception e) {
                e.printStackTrace();
                Config.INIT_MESSAGE="初始化失败";
                LogHtml.i("CreateConnect",Config.INIT_MESSAGE);
                Log.e("XLManager", "初始化异常");
            }
        } catch (Exception e) {
            String err = InfoUtil.exceptionToString(e);
            LogHtml.e("initSDK",err);
            LogWorker.error("initSDK",err);
        }
    }
    /**
     * 获取user_id
     */
    private static void getUserId(){
        // The HTTP request is started off the caller's thread, and its callbacks update the static
        // user id.
        new Thread(){
            @Override
            public void run() {
                ApiClient.userservice(packageName, Config.DEVICE_ID, packageName, SHA1, secretKey, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //超时最多重试3次
                        if((e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException)&&count<3){
                            count++;
                            ApiClient.userservice(packageName, Config.DEVICE_ID, packageName, SHA1, secretKey, this);
                        }else{
                            // After a final failure, the exception message itself becomes the user
                            // id seen by Config and sendRequest.
                            mUserId = e.getMessage();
                            Config.USER_ID = mUserId;
                            LogHtml.e("getUserId",e.getMessage());
                            LogWorker.fatal("userservice",e.getMessage());
                        }
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            count = 0;
                            // A non-200 HTTP status leaves both ids unchanged. A body code of
                            // "200" makes content the user id; any other code writes an error
                            // description into Config.USER_ID only.
                            if (response.code() == 200) {
                                String result = new String(response.body().bytes(),Charset.forName("UTF-8"));
                                JSONObject jsonObject = new JSONObject(result);
                                String code = jsonObject.get("code").toString();
                                if (code.equals("200")) {
                                    mUserId = jsonObject.get("content").toString();
                                    Config.USER_ID=mUserId;
                                    LogWorker.setsMemberId(mUserId);
                                } else {
                                    Config.USER_ID = "errorCode = " + code + "--errorMessage:" + jsonObject.get("message").toString();
                                    LogWorker.fatal("userservice",Config.USER_ID);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }
    /**
     * 设置im图片回调
     * @param callBack
     */
    public static void setImageViewCallBack(ImageViewCallBack callBack){
        ivCallBack = callBack;
    }

    /**
     * 设置听音后触发的回调
     * @param callBack
     */
    public static void setAsrListenCallBack(AsrListenCallBack callBack){
        asrListenCallBack = callBack;
    }

    /**
     * 设置播放语音回调
     * @param callBack
     */
    public static void setTtsEffectCallBack(TtsEffectCallBack callBack){
        ttsEffectCallBack = callBack;
    }

    /**
     * 发送协议数据
     * @param pc
     * @return
     */
    public static int sendRequest(PackageContent pc ){
        // Clearing isProcessing first lets replies to this request start draining as soon as they
        // arrive.
        isProcessing =false;
        String net_type= "";
        int netType = NetworkUtil.getNetworkClass(mContext);
        // Maps NetworkUtil's class code to a label, so 5 gives "4G" and 2 gives "wifi". A code not
        // listed leaves net_type empty.
        switch (netType){
            case 3:
                net_type="2G";
                break;
            case 4:
                net_type="3G";
                break;
            case 5:
                net_type="4G";
                break;
            case 2:
                net_type="wifi";
                break;
            case 0:
                net_type="unknown";
                break;
        }
        Config.NET_TYPE=net_type;
        // The caller's PackageContent is modified in place with location and network type before
        // it is wrapped.
        pc.put("location_info",locationUtil.getLocation());//加入位置信息
        pc.put("network_type",net_type);//加入网络状态
        RedHarePackage redHarePackage = RedHarePackageHelper.createRedHarePackage(mUserId);//创建包对象
        redHarePackage.add(pc);//添加PackageContent对象
        LogHtml.i("sendRequest",redHarePackage.toJson());
        // result stays 0 if deliver throws, so callers treat an exception like a failed delivery.
        // A value above 0 counts as success.
        int result = 0;
        try {
            result = RedHareExpressManager.getInstance().deliver(redHarePackage);//发送数据
            if (result>0) {
                LogWorker.info("start_dialog","start_dialog_success");
                LogHtml.e("sendRequest","Send message success");
            } else
            {
                LogWorker.info("start_dialog","start_dialog_fail");
                LogHtml.e("sendRequest","Send message error");
            }
        } catch (Exception e) {
            String err = InfoUtil.exceptionToString(e);
            LogWorker.error("sendRequest",err);
            LogHtml.e("sendRequest",err);
        }
        return result;
    }
    /**
     * 设置ClientListener
     * @param listener
     */
    public static void setClientListener(ClientListener listener){
        mListener =  listener;
    }

    /**
     * 开始对话
     */
    public static void startDialog() {
        // The queue is cleared and speech, recognition and music are stopped before the request
        // goes out, so stale items do not play over the greeting reply.
        msgQueue.clear();
        isProcessing =false;
        SpeechManager.getTTSManager().stopTTS();
        SpeechManager.getRecognizerManager().stopRecognize();
        MusicPlayer.getInstance().pause();
        MusicPlayer.getInstance().stop();
        PackageContent pc = new PackageContent();
        pc.put("msg_type", MessageType.RESTORE_WITH_GREETING);
        int result = sendRequest(pc);
        if(result>0){
            LogHtml.i("restore_with_greeting","restore_with_greeting_success");
        }else
            LogHtml.i("restore_with_greeting","restore_with_greeting_success_fail");
    }

    /**
     * 重启
     */
    public static void reStore() {
        // Same reset as startDialog, then sends a restart request instead of a greeting.
        msgQueue.clear();
        isProcessing =false;
        SpeechManager.getTTSManager().stopTTS();
        SpeechManager.getRecognizerManager().stopRecognize();
        MusicPlayer.getInstance().pause();
        MusicPlayer.getInstance().stop();
        PackageContent pc = new PackageContent();
        pc.put("msg_type", MessageType.RESTART);
        int result = sendRequest(pc);
        if(result>0){
            LogHtml.i("restart","restart_success");
        }else
            LogHtml.i("restart","restart_fail");
    }

    /**
     * 结束对话
     */
    public static void endDialog() {
        // Same reset, then sends the end-of-service request.
        msgQueue.clear();
        isProcessing = false;
        SpeechManager.getTTSManager().stopTTS();
        SpeechManager.getRecognizerManager().stopRecognize();
        MusicPlayer.getInstance().pause();
        MusicPlayer.getInstance().stop();
        PackageContent pc = new PackageContent();
        pc.put("msg_type", MessageType.END_SERVICE);
        int result = sendRequest(pc);
        if(result>0){
            LogHtml.i("end_service","end_service_success");
        }else
            LogHtml.i("end_service","end_service_failed");
    }

    /**
     * 清除状态
     */
    public static void clearStatus(){
        // Performs the local reset shared by the dialog methods without sending anything to the
        // cloud.
        msgQueue.clear();
        isProcessing = false;
        SpeechManager.getTTSManager().stopTTS();
        SpeechManager.getRecognizerManager().stopRecognize();
        MusicPlayer.getInstance().pause();
        MusicPlayer.getInstance().stop();
    }

}
