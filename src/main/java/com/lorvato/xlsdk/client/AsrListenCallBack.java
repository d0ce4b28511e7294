package com.lorvato.xlsdk.client;

/**
 * Asked by the SDK, on the main thread, to start listening again after a reply has played.
 */
public interface AsrListenCallBack {

    void actListen();
}
