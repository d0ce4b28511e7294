/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud.SpeechError), which no registry serves.
 * An error code of the MSC error table with its description.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int mErrorCode;
    private final String mDescription;

    public SpeechError(int errorCode, String description) {
        super(description + "(错误码:" + errorCode + ")");
        mErrorCode = errorCode;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDescription() {
        return mDescription;
    }
}
