/*
 * Receives an asynchronous request's typed result with its URL, or an error message.
 */
package com.gy.utils.http;

public interface OnRequestListener<T> {

    void onResponse(String url, T response);

    void onError(String error);
}
