/*
 * Handles push payloads: the JSON "body" extra is parsed into a UMessage and the code branches on
 * its display type. Notification messages become a system notification that opens HomeActivity,
 * except custom payloads starting with "update:", which are parsed into an Update saved in
 * preferences and never shown. Any other display type is read as a ChatMessage from the custom
 * field, and command 2000003 is rebroadcast under ACTION_CHAT_MESSAGE. Every exception is caught
 * and printed, so a malformed payload is dropped.
 */
package com.belnomex.bevatingting.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.HomeActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatMessage;
import com.belnomex.bevatingting.beans.update.Update;
import com.gy.utils.log.LogUtils;
import com.umeng.message.entity.UMessage;

import java.io.BufferedReader;
import java.io.StringReader;

import org.json.JSONObject;

/**
 * 处理推送消息服务
 */
public class UmengMessageService extends com.umeng.message.UmengMessageService {
    /**
     * Action of the chat broadcast; receivers read the ChatMessage from the "msg" extra.
     */
    public static final String ACTION_CHAT_MESSAGE = "com.belnomex.bevatingting.received.chatmsg.action";
    public static final String ACTION_CHAT_GROUP_DISSOLVED = "com.belnomex.bevatingting.received.dissolved.action";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));

            LogUtils.d("yue.gan.umeng.push", "" + message);
            if (msg.display_type.equals("notification")){
                // 构建Notification对象
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(msg.title)
                        .setContentText(msg.text)
                        .setDefaults(Notification.DEFAULT_SOUND);//提醒声音
                builder.setOngoing(false);//是否是“正在进行中”的Notification，一般用户删除不掉Notification，为true不影响点击事件。
                builder.setAutoCancel(true); //点击后面板消失

                Intent notifyIntent = new Intent();
                // 通过Notification执行的动作
                if (msg.after_open.equals("go_app")) {
                    notifyIntent.setComponent(new ComponentName(context, HomeActivity.class));
                } else if (msg.after_open.equals("go_custom")) {
                    // Update payloads are three newline-separated lines whose prefixes are
                    // stripped by length. The info is saved only when both version and url are
                    // non-empty, and the return below means no notification is posted for update
                    // messages.
                    if (msg.custom.startsWith("update:")) {
                        //update:1.3\nurl:www.baidu.com\nforceUpdate:Y
                        builder.setOngoing(true);//是否是“正在进行中”的Notification，一般用户删除不掉Notification，为true不影响点击事件。
                        builder.setAutoCancel(true); //点击后面板消失
                        //存储升级信息
                        BufferedReader bufferedReader = new BufferedReader(new StringReader(msg.custom));
                        String versionStr = null;
                        String urlStr = null;
                        String forceUpdateStr = null;

                        // readLine drops the line break, and substring after the prefix length
                        // keeps the rest, e.g. "update:1.3" yields "1.3" and "forceUpdate:Y"
                        // yields "Y".
                        versionStr = bufferedReader.readLine().substring("update:".length());
                        urlStr = bufferedReader.readLine().substring("url:".length());
                        forceUpdateStr = bufferedReader.readLine().substring("forceUpdate:".length());
                        if (!TextUtils.isEmpty(versionStr) && !TextUtils.isEmpty(urlStr)) {
                            Update updateBean = new Update();
                            updateBean.version = versionStr;
                            updateBean.url = urlStr;
                            updateBean.forceUpdate = forceUpdateStr;
                            BTApplication.getPreferenceUtils().save("", updateBean);
                        }
                        return;
                    } else {
                        // Other custom payloads open HomeActivity with the raw custom string in
                        // the "extra" extra.
                        notifyIntent.setComponent(new ComponentName(context, HomeActivity.class));
                        notifyIntent.putExtra("extra", msg.custom);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // the new extras are delivered; with the fixed id 1000, each push replaces the
                // previous notification instead of adding one.
                PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                builder.setContentIntent(notifyPendingIntent);
                manager.notify(1000, builder.build());
            }
            //消息
            else{
                // Non-notification messages carry a ChatMessage as JSON in msg.custom; commandIds
                // other than 2000003 are only logged.
                ChatMessage chatMessage = (ChatMessage) BTApplication.getHttpUtils().jsonStr2Object(ChatMessage.class, msg.custom);
                BTApplication.getDBHelper();
                switch (chatMessage.commandId){

                    case "2000003":{

                        //广播收到的聊天消息
                        Intent chatIntent = new Intent(ACTION_CHAT_MESSAGE);
                        chatIntent.putExtra("msg",chatMessage);
                        context.sendBroadcast(chatIntent);
                        break;
                    }

                }

                LogUtils.d("yue.gan.umeng.push", "message deal");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
