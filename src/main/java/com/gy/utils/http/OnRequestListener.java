package com.gy.utils.http;

public interface OnRequestListener {

    void onResponse(String url, Object response);

    /**
     * Failure carries only a message, with no URL or exception.
     */
    void onError(String error);
}
