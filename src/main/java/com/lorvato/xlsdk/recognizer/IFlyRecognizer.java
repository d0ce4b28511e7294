/*
 * Adapts the speech SDK's SpeechRecognizer to the RecognizerAdapter interface. The constructor
 * creates the recognizer and sets its dictation parameters once. setRecognizerListener wraps the
 * caller's listener in an IFlyRecognizerListener, and this must happen before startRecognize,
 * because startListening receives that wrapper. When a user id is configured, each start builds a
 * fresh audio file name and tells the recognizer to save the recording as WAV under
 * Config.AUDIO_DIR.
 */
package com.lorvato.xlsdk.recognizer;

import android.content.Context;
import android.util.Base64;

import com.lorvato.xlsdk.Entity.Config;
import com.iflytek.cloud.SpeechRecognizer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class IFlyRecognizer extends RecognizerAdapter {
    private SpeechRecognizer speechRecognizer;
    private com.iflytek.cloud.RecognizerListener recognizerListener;
    private static Context mContext;
    private String userAudioPath = null;

    public IFlyRecognizer(Context context) {
        mContext = context;
        speechRecognizer = SpeechRecognizer.createRecognizer(context,null);
        speechRecognizer.setParameter("domain", "iat");
        speechRecognizer.setParameter("language", "zh_cn");
        speechRecognizer.setParameter("accent", "mandarin");
        speechRecognizer.setParameter("params", null);
        speechRecognizer.setParameter("sample_rate","16000");
        speechRecognizer.setParameter("asr_nbest","5");
        speechRecognizer.setParameter("asr_wbest","5");
        // 设置语音前端点
        speechRecognizer.setParameter("vad_bos", "8000");
        // 设置语音后端点
        speechRecognizer.setParameter("vad_eos", "1000");
        // 设置是否开启标点符号识别
        speechRecognizer.setParameter("asr_ptt", "0");
    }

    @Override
    public void setRecognizerListener(RecognizerListener listener) {
        this.recognizerListener = new IFlyRecognizerListener(listener);
    }

    @Override
    public void startRecognize() {
        // If Config.USER_ID is empty, this call sets no audio path and builds no upload URL.
        if(!Config.USER_ID.equals("")){
            userAudioPath = getAudioPathName();
            speechRecognizer.setParameter("audio_format","wav");
            speechRecognizer.setParameter("asr_audio_path", Config.AUDIO_DIR+userAudioPath);
        }
        speechRecognizer.startListening(recognizerListener);
    }

    @Override
    public void stopRecognize() {
        speechRecognizer.stopListening();
    }

    @Override
    public void cancelRecognize() {
        speechRecognizer.cancel();
    }

    /**
     * Builds the local file name and Config.AUDIO_OSS_URL from a single Date, so both name the
     * same recording. It reads the static context stored by the most recent constructor, so it
     * throws NullPointerException if no IFlyRecognizer has been created. Underscores are removed
     * from the package name so that underscores only separate fields; for example "my_app" becomes
     * "myapp" and the name reads myapp_<uuid>_<day>_<time>.wav.
     */
    public static String getAudioPathName(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        SimpleDateFormat dfs = new SimpleDateFormat("yyyyMMdd");
        Date current = new Date();
        String timestamp = df.format(current);
        String time = dfs.format(current);
        String packageName = mContext.getPackageName();
        packageName = packageName.replace("_","");
        String userId = "";
        try{
            // Config.USER_ID is read as URL-safe Base64 of 16 bytes. The first eight bytes become
            // the UUID's high 64 bits and the last eight its low bits, big-endian. If decoding
            // throws, or if fewer than 16 bytes come back while assertions are off, the exception
            // is printed and userId stays empty, which leaves an empty segment in both the name
            // and the URL.
            byte[] uid = Base64.decode(Config.USER_ID, Base64.URL_SAFE);
            long mostSigBits = 0;
            long leastSigBits = 0;
            assert uid.length == 16 : "data must be 16 bytes in length";
            //把字节数组转为uuid
            for (int i = 0; i < 8; i++)mostSigBits = (mostSigBits << 8) | (uid[i] & 0xff);
            for (int i = 8; i < 16; i++)leastSigBits = (leastSigBits << 8) | (uid[i] & 0xff);
            userId= new UUID(mostSigBits,leastSigBits).toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        // The URL uses the same four parts as the file name, separated by slashes instead of
        // underscores.
        Config.AUDIO_OSS_URL = "http://recordings.example/"+packageName+"/"+userId+"/"+time+"/"+timestamp+".wav";
        return packageName+"_"+userId+"_"+time+"_"+timestamp+".wav";
    }
}
