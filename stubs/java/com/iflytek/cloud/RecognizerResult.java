/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud.RecognizerResult), which no registry serves.
 * Holds one result chunk in iFlytek's dictation ("iat") JSON format, e.g.
 * {"sn":1,"ls":true,"bg":0,"ed":0,"ws":[{"bg":0,"cw":[{"sc":0.00,"w":"你好"}]}]}
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
