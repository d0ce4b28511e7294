/*
 * Stand-in for Umeng push (com.umeng.message.UmengMessageService), which no registry serves.
 * The app's subclass gets each push message in onMessage as an intent whose extra "body" is the
 * message JSON; PushAgent.deliverMessage is the hook that brings a message in.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengMessageService extends IntentService {

    public UmengMessageService() {
        super("UmengMessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onMessage(this, intent);
    }

    public abstract void onMessage(Context context, Intent intent);
}
