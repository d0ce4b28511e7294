package com.lorvato.xlsdk.client;

import android.os.Handler;

import com.lorvato.ds.RedHarePackage;

/**
 * Delivers received packages to the handler XLManager sets, as message 200 with the package as
 * obj, so they are handled on that handler's (main) thread.
 */
public class CustomerClient {

    private static final int WHAT_RECEIVED = 200;

    private static CustomerClient mInstance = new CustomerClient();

    private volatile Handler mHandler;

    public static CustomerClient getInstance() {
        return mInstance;
    }

    private CustomerClient() {
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Dropped while no handler is set.
     */
    void receive(RedHarePackage redHarePackage) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(WHAT_RECEIVED, redHarePackage).sendToTarget();
        }
    }
}
