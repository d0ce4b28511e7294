/*
 * Client callbacks for the start, the final result and any error of a recognition session;
 * onResult may return a changed array, or null to send nothing.
 */
package com.lorvato.xlsdk.recognizer;

import org.json.JSONArray;

public interface RecognizerListener {

    void onStart();

    JSONArray onResult(JSONArray results);

    void onError(int errorCode,String errorDescription);

}
