/*
 * Holds one lazily created instance. Its private constructor registers an empty ASR listen
 * callback with XLManager, so the registration happens once, on the first getInstance call.
 */
package com.belnomex.xlsdk;

import com.lorvato.xlsdk.client.AsrListenCallBack;
import com.lorvato.xlsdk.client.XLManager;

/**
 * 文小灵--语音会话框
 */
public class XLTalker {

    private static XLTalker mInstance;

    public static XLTalker getInstance(){
        if(mInstance == null)
            mInstance = new XLTalker();
        return mInstance;
    }

    private AsrListenCallBack asrListenCallBack = new AsrListenCallBack(){

        @Override
        public void actListen() {
        }

    };

    private XLTalker() {
        XLManager.setAsrListenCallBack(asrListenCallBack );
    }
}
