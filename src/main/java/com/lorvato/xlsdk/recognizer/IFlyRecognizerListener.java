/*
 * Bridges the speech SDK's recognizer callbacks to this package's RecognizerListener and sends the
 * final text to the server. Parsed partial results are collected in mResultList from
 * onBeginOfSpeech until the callback with isLast set. The collected list is then merged and
 * offered to the client listener, which may replace or drop it. Whatever remains is sent through
 * XLManager.sendRequest together with the audio URL built when recognition started. Errors go to
 * the client listener and to both loggers.
 */
package com.lorvato.xlsdk.recognizer;

import android.os.Bundle;
import android.util.Log;

import com.lorvato.ds.PackageContent;
import com.lorvato.xlsdk.Entity.Config;
import com.lorvato.xlsdk.client.XLManager;
import com.lorvato.xlsdk.log.LogWorker;
import com.lorvato.xlsdk.logHtml.LogHtml;
import com.lorvato.xlsdk.util.XunFeiJsonParser;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFlyRecognizerListener implements com.iflytek.cloud.RecognizerListener {
    private RecognizerListener recognizerListener;
    private JSONArray mResultList = new JSONArray();

    public IFlyRecognizerListener(RecognizerListener listener){
        this.recognizerListener = listener;
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data) {

    }

    @Override
    public void onBeginOfSpeech() {
        // Resetting here for each utterance keeps results from a previous session out of this one.
        mResultList = new JSONArray();
        if(recognizerListener != null){
            recognizerListener.onStart();
        }
    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onResult(RecognizerResult recognizerResult, boolean isLast) {
        JSONArray resList = XunFeiJsonParser.parseIatResult(recognizerResult.getResultString());
        Log.e("XLSDK", resList.toString());
        // Only non-empty parse results are appended, and each one becomes a single element of
        // mResultList.
        if(resList!=null && resList.length()>0){
            mResultList.put(resList);
        }
        if(isLast){
            try{
                // If the first segment is exactly [""], nothing was recognised: the client
                // receives MSP_ERROR_NO_DATA and nothing is sent. With no client listener,
                // processing continues. If mResultList is empty, get(0) throws JSONException,
                // which is printed, and processing continues.
                if(mResultList.get(0).toString().equals("[\"\"]")){
                    if(recognizerListener!=null){
                        recognizerListener.onError(ErrorCode.MSP_ERROR_NO_DATA,"您好像没有说话哦");
                        return;
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            mResultList = XunFeiJsonParser.parseFinalResult(mResultList);
            if(recognizerListener!=null){
                // If the client's onResult returns null, no request is sent; if it returns a
                // different array, that array is sent instead.
                mResultList = recognizerListener.onResult(mResultList);
            }
            if(mResultList!=null){
                // The request carries msg_type "text", a msg_content of the form {"ch_rec_list":
                // [...]}, and the audio URL.
                PackageContent pc = new PackageContent();
                pc.put("msg_type","text");

                JSONObject obj = new JSONObject();
                try {
                    obj.put("ch_rec_list",mResultList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pc.put("msg_content",obj.toString());
                pc.put("audio_url",Config.AUDIO_OSS_URL);
                XLManager.sendRequest(pc);
            }
            // Clearing the URL after each final result keeps a later session that saves no
            // recording from sending this URL.
            Config.AUDIO_OSS_URL="";
            LogHtml.i("recognizer","recognizer_success");
            // Success is logged even when the client listener dropped the result.
            LogWorker.info("recognizer","recognizer_success");
        }

    }

    @Override
    public void onError(SpeechError speechError) {
        if(recognizerListener != null){
            recognizerListener.onError(speechError.getErrorCode(),speechError.getErrorDescription());
        }
        LogHtml.e("recognizer","recognizer_fail errorCode"
                +speechError.getErrorCode()+"  errorDescription:"+speechError.getErrorDescription());
        // Failures are logged at INFO level, with the SDK error code in the code field and its
        // description in the description field.
        LogWorker.info("recognizer", "recognizer_fail",
                "",""+speechError.getErrorCode(),speechError.getErrorDescription());
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }

}
