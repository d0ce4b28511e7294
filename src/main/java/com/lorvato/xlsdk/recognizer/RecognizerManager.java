/*
 * Gives callers a single shared recognizer, created on the first getInstance call as an
 * IFlyRecognizer built from the given context, and forwards listener setup, start, stop and cancel
 * to it.
 */
package com.lorvato.xlsdk.recognizer;

import android.content.Context;

public class RecognizerManager {
    protected RecognizerAdapter recognizerAdapter;
    public static RecognizerManager instance;


    private RecognizerManager(Context context){
        recognizerAdapter = new IFlyRecognizer(context);
    }

    /**
     * The context is used only on the first call; later calls ignore their context argument and
     * return the existing instance.
     */
    public static RecognizerManager getInstance(Context context){
        if(instance==null){
            instance = new RecognizerManager(context);
        }
        return instance;
    }

    public void setRecognizerListener(RecognizerListener recognizerListener){
        recognizerAdapter.setRecognizerListener(recognizerListener);
    }

    public void startRecognize(){
        recognizerAdapter.startRecognize();
    }

    public void stopRecognize(){
        recognizerAdapter.stopRecognize();
    }

    public void cancelRecognize(){
        recognizerAdapter.cancelRecognize();
    }

}
