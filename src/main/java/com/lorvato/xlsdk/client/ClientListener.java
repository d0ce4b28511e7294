package com.lorvato.xlsdk.client;

import com.lorvato.ds.PackageContent;

import java.util.List;

/**
 * The app's hook on each dialog reply, called on the main thread.
 */
public interface ClientListener {

    /**
     * Receives the reply's items and returns the items the SDK should then play (null or empty
     * plays nothing).
     */
    List<PackageContent> clientProcess(List<PackageContent> packageContents);

    /**
     * An "ack" reply carrying an error code (see com.lorvato.mqtt.ErrorCode).
     */
    void onError(int code, String description);
}
