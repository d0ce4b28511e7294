/*
 * Declares the four operations a speech engine must provide; RecognizerManager forwards each of
 * its calls to one such adapter.
 */
package com.lorvato.xlsdk.recognizer;

public abstract class RecognizerAdapter {

    public abstract void setRecognizerListener(RecognizerListener recognizerListener);

    public abstract void startRecognize();

    public abstract void stopRecognize();

    public abstract void cancelRecognize();

}
