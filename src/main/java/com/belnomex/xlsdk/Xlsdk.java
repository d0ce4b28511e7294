/*
 * Runs a voice conversation loop on top of the XL speech and client SDK. Recognized speech is sent
 * as a text message, and the server's reply packages are parsed into MsgContent objects and
 * offered to the registered ConversationListeners. TTS callbacks then update the listening and
 * talking state. Three flags and a timestamp are the shared state, and each callback first checks
 * isConversationStoped, so events after stopConversation or reStore are ignored. startConversation
 * must run first to clear that flag. Empty results, empty replies and errors loop back through
 * startConversation(null), which listens again.
 */
package com.belnomex.xlsdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lorvato.ds.PackageContent;
import com.lorvato.xlsdk.Entity.MessageType;
import com.lorvato.xlsdk.client.AsrListenCallBack;
import com.lorvato.xlsdk.client.ClientListener;
import com.lorvato.xlsdk.client.ImageViewCallBack;
import com.lorvato.xlsdk.client.TtsEffectCallBack;
import com.lorvato.xlsdk.client.XLManager;
import com.lorvato.xlsdk.recognizer.RecognizerListener;
import com.lorvato.xlsdk.recognizer.RecognizerManager;
import com.lorvato.xlsdk.tts.TTSListener;
import com.lorvato.xlsdk.util.InfoUtil;
import com.lorvato.xlsdk.util.SpeechManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Xlsdk {
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static Xlsdk mInstance;
    /**
     * Stays null until the first addConversationListener, which is why every notify loop checks
     * for null; listeners are kept in registration order.
     */
    private List<ConversationListener> listeners;


    /**
     * True from recognizer onStart until a result, an error, TTS start or a stop clears it.
     */
    private boolean isConversationListen=false;
    private boolean isConversationTalking=false;
    /**
     * Starts true, so every callback is a no-op until startConversation clears it.
     */
    private boolean isConversationStoped=true;
    /**
     * Millisecond timestamp of the last conversation activity: a message sent, a server reply, or
     * a TTS event.
     */
    private long lastConversationTime;


    /**
     * Recognizer callbacks that turn heard speech into a conversation message.
     */
    private RecognizerListener recognizerListener=new RecognizerListener() {
        @Override
        public void onStart() {
            if(!isConversationStoped){
                isConversationListen=true;
                if(listeners!=null){
                    for (ConversationListener listener : listeners) {
                        listener.onStartListen();
                    }
                }
            }
        }

        @Override
        public JSONArray onResult(JSONArray results) {
            if(!isConversationStoped){
                isConversationListen=false;
                try {
                    // Only the first result's "content" is used; an empty array or a missing key
                    // throws, is caught below and falls through to listening again.
                    final String text = results.getJSONObject(0).getString("content");
                    if(listeners!=null){
                        for (ConversationListener listener : listeners) {
                            listener.onListenResult(text);
                        }
                    }
                    // Listeners already received the text; empty text or a lone "。" counts as
                    // nothing said, so the loop restarts without sending anything.
                    if(TextUtils.isEmpty(text)||text.trim().equals("。")){
                        startConversation(null);
                        return  null;
                    }
                    //发送消息
                    boolean isSended= sendTextMessage(text,clientListener);
                    // On success the loop waits for the reply in clientProcess instead of
                    // listening; a false return (sendRequest returned 0 or less) or any exception
                    // falls through to restart recognition below.
                    if(isSended){
                        lastConversationTime=System.currentTimeMillis();
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startRecognize(recognizerListener);
            }
            return null;
        }



        @Override
        public void onError(int code, String msg) {
            if(!isConversationStoped){
                isConversationListen=false;
                if(listeners!=null){
                    for (ConversationListener listener : listeners) {
                        listener.onListenError(code,msg);
                    }
                }
                // Restarting through startConversation(null) resets the flags and re-registers the
                // TTS callback before listening again.
                startConversation(null);
            }
        }




    };
    /**
     * Receives the server's packages for conversation messages; returns null when stopped, empty
     * or unparsable, otherwise the received list unchanged.
     */
    private ClientListener clientListener=new ClientListener() {
        @Override
        public List<PackageContent> clientProcess(List<PackageContent> packageContents) {
            if(isConversationStoped){
                packageContents=null;
            }else{
                lastConversationTime=System.currentTimeMillis();
                if (packageContents == null || packageContents.size() <= 0) {
                    startConversation(null);
                    packageContents = null;
                } else{
                    List<MsgContent> msgContents=new ArrayList<MsgContent>();
                    Gson gson=new Gson();
                    String content="";
                    for (PackageContent packageContent : packageContents) {
                        // Each package's string form is concatenated only for the debug log below.
                        content+=packageContent;
                        try {
                            // msg_content is parsed from JSON and msg_type copied onto the result;
                            // a package that fails to parse is logged and skipped, so three
                            // packages with one bad one yield two MsgContent entries.
                            MsgContent msgContent=gson.fromJson(packageContent.get("msg_content"),MsgContent.class);
                            if(msgContent!=null){
                                msgContent.msg_type=packageContent.get("msg_type");
                                msgContents.add(msgContent);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    Log.d("yue.gan", "client listener : " + content);
                    // If nothing parsed, listening restarts and null is returned.
                    if(msgContents.size()<=0){
                        startConversation(null);
                        packageContents=null;
                    }else{
                        if(listeners!=null){
                            for (ConversationListener listener : listeners) {
                                // Listeners are offered the reply in registration order; the first
                                // to return true consumes it and later ones are not called.
                                if(listener.onServerResponse(msgContents)){
                                    break;
                                }
                            }
                        }
                    }

                }
            }
            return packageContents;
        }


        @Override
        public void onError(int code, String description) {
            if(!isConversationStoped){
                if(listeners!=null){
                    for (ConversationListener listener : listeners) {
                        listener.onServerError(code,description);
                    }
                }
                startConversation(null);
            }
        }
    };
    /**
     * TTS callbacks coming from XLManager, registered in startConversation.
     */
    private TtsEffectCallBack ttsListener = new TtsEffectCallBack() {
        @Override
        public void onStart(String ttsCache) {
            Log.d("yue.gan", "onSpeechStart --》" + ttsCache);
            if(!isConversationStoped){
                lastConversationTime=System.currentTimeMillis();
                isConversationListen=false;
                isConversationTalking=true;
                // Recognition is stopped as playback begins so no listening session runs while
                // speaking.
                stopRecognize();
                if(listeners!=null){
                    for (ConversationListener listener : listeners) {
                        listener.onSpeechStart(ttsCache);
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            // Unlike the TTS listener in coversationTtsTalk, this clears the talking flag and
            // notifies but does not restart recognition itself.
            if(!isConversationStoped){
                lastConversationTime=System.currentTimeMillis();
                isConversationTalking=false;
                if(listeners!=null){
                    for (ConversationListener listener : listeners) {
                        listener.onSpeechFinish();
                    }
                }

            }
        }

        @Override
        public void onError(int code, String msg) {
            if(!isConversationStoped){
                lastConversationTime=System.currentTimeMillis();
                isConversationTalking=false;
                if(listeners!=null){
                    for (ConversationListener listener : listeners) {
                        listener.onSpeechError(code,msg);
                    }
                }

            }
        }

    };

    /**
     * Conversation events; every method except onServerResponse is broadcast to all listeners,
     * while onServerResponse stops at the first listener returning true.
     */
    public interface ConversationListener{
        //开始倾听用户说话
        void onStartListen();
        //用户说话结束
        void onListenResult(String text);
        //用户说话异常
        void onListenError(int code,String msg);

        //服务器返回结果
        boolean onServerResponse(List<MsgContent> res);
        /**
         * After this is delivered the loop restarts listening through startConversation(null).
         */
        void onServerError(int code,String msg);

        //客户端开始说话
        void onSpeechStart(String tts);
        //客户端说话结束
        void onSpeechFinish();
        //客户端说话错误
        void onSpeechError(int code,String msg);
    }

    /**
     * Initializes the XL SDK with the "release" setting and creates the SpeechManager for the
     * context; static, so it is independent of getInstance.
     */
    public static void init(Context context) {
        XLManager.initSDK(context, "release");
        SpeechManager.getInstance(context);

    }
    public static Xlsdk getInstance() {
        if (mInstance == null) {
            mInstance = new Xlsdk();
        }
        return mInstance;
    }

    private Xlsdk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //TODO 动态权限要申请
        }
    }

    /**
     * 设置图片注册的回调
     */
    public void setImageViewCallback(final ImageViewCallBack callback) {
        XLManager.setImageViewCallBack(callback);
    }

    /**
     * 通过云端ASR接收到的文字，主动替换掉显示给屏幕的文字
     */
    public void setAsrListenCallBack(final AsrListenCallBack callback) {
        XLManager.setAsrListenCallBack(callback);
    }

    /**
     * Null or empty text returns before the listener is set, so no TTS callback is triggered;
     * otherwise the shared TTS manager is given this listener, replacing any earlier one.
     */
    public void ttsTalk(String text, TTSListener listener) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        SpeechManager.getTTSManager().setTTSListener(listener);
        SpeechManager.getTTSManager().startTTS(text);
    }

    /**
     * Exceptions from the TTS manager are logged and swallowed here, unlike ttsResume.
     */
    public void ttsPause(TTSListener listener){
        try {
            SpeechManager.getTTSManager().setTTSListener(listener);
            SpeechManager.getTTSManager().pauseTTS();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void ttsResume(TTSListener listener){
        SpeechManager.getTTSManager().setTTSListener(listener);
        SpeechManager.getTTSManager().resumeTTS();
    }

    /**
     * The client listener is registered before the text is checked, so even an empty text replaces
     * the current one; a sendRequest result above zero counts as sent, zero or below returns
     * false.
     */
    public boolean sendTextMessage(String text,ClientListener listener) {
        XLManager.setClientListener(listener);
        boolean isSended = false;
        if (!TextUtils.isEmpty(text)) {
            PackageContent packageContent = new PackageContent();
            packageContent.put("msg_type", MessageType.TEXT);
            String content = InfoUtil.StringToMessageContentString(text);
            packageContent.put("msg_content", content);
            int result = XLManager.sendRequest(packageContent);
            if (result > 0) {
                isSended = true;
            }
        }
        return isSended;
    }

    /**
     * The recognizer listener is replaced on every start, so only the latest caller gets results.
     */
    public void startRecognize(RecognizerListener listener) {
        RecognizerManager recognizerManager = SpeechManager.getRecognizerManager();
        recognizerManager.setRecognizerListener(listener);
        recognizerManager.startRecognize();

    }

    public void stopRecognize() {
        try {
            RecognizerManager recognizerManager = SpeechManager.getRecognizerManager();
            // Cancel and then stop, with any exception logged and swallowed so this can be called
            // when nothing is listening.
            recognizerManager.cancelRecognize();
            recognizerManager.stopRecognize();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    //------------------------语音自动交互------------------------//

    public boolean isConversationStoped() {
        return isConversationStoped;
    }

    public boolean isConversationListen() {
        return isConversationListen;
    }

    public boolean isConversationTalking() {
        return isConversationTalking;
    }

    public long getLastConversationTime() {
        return lastConversationTime;
    }
    /**
     * Lets callers reset the idle timestamp, for example after handling a timeout.
     */
    public void setLastConversationTime(long time){
         lastConversationTime=time;
    }


    /**
     * Routes the reply through clientListener so it enters the loop; the send result is ignored,
     * so a failed send does not restart listening.
     */
    public void sendConversationMessage(String text){
        sendTextMessage(text,clientListener);
    }
    //------------------------自动会话------------------------//
    /**
     * 开启语音会话模式,可以自动进行asr和tts
     */
    public void startConversation(String hello){
        // Clearing the stop flag first re-enables every callback; ttsListener is registered again
        // on each start.
        isConversationStoped=false;
        isConversationListen=false;
        isConversationTalking=false;
        XLManager.setTtsEffectCallBack(ttsListener);
        // Without a greeting listening starts at once; with one, XLManager.startDialog is called
        // and the timestamp set instead of starting recognition here.
        if(TextUtils.isEmpty(hello)){
            startRecognize(recognizerListener);
        }else{
            lastConversationTime=System.currentTimeMillis();
            XLManager.startDialog();
            Log.d("yue.gan", "sartConversation");
        }
    }

    /**
     * 自动会话模式下的tts,会先停止识别后再tts
     */
    public void coversationTtsTalk(String text){
        // Stops recognition first. Listening resumes in onSpeechFinish once playback ends, or in
        // onSpeechError when it fails.
        stopRecognize();
        // Mirrors ttsListener, but passes "" to onSpeechStart because this TTS path reports no
        // cached text.
        ttsTalk(text, new TTSListener() {
            @Override
            public void onSpeechStart() {
                if(!isConversationStoped){
                    lastConversationTime=System.currentTimeMillis();
                    isConversationListen=false;
                    isConversationTalking=true;
                    stopRecognize();
                    if(listeners!=null){
                        for (ConversationListener listener : listeners) {
                            listener.onSpeechStart("");
                        }
                    }
                }
            }

            @Override
            public void onSpeechFinish() {
                if(!isConversationStoped){
                    lastConversationTime=System.currentTimeMillis();
                    isConversationTalking=false;
                    if(listeners!=null){
                        for (ConversationListener listener : listeners) {
                            listener.onSpeechFinish();
                        }
                    }
                    startRecognize(recognizerListener);
                }
            }

            @Override
            public void onSpeechError(int errcode, String errmsg) {
                if(!isConversationStoped){
                    lastConversationTime=System.currentTimeMillis();
                    isConversationTalking=false;
                    if(listeners!=null){
                        for (ConversationListener listener : listeners) {
                            listener.onSpeechError(errcode,errmsg);
                        }
                    }
                    startRecognize(recognizerListener);
                }
            }
        });
    }

    /**要退出某一个页面，或需要停止语音交互时调用
     */
    public void stopConversation(){
        Log.d("yue.gan","stopConversation");

        // Setting the stop flag first turns any callback still on its way into a no-op; endDialog
        // errors are swallowed so the flags stay reset.
        isConversationStoped=true;
        isConversationListen=false;
        isConversationTalking=false;
       try {
           XLManager.endDialog();
       }catch (Exception e){
           e.printStackTrace();
       }
    }

    /**会话进行中时将其标记为停止，并调用XLManager.reStore()
     */
    public void reStore(){
        Log.d("yue.gan","restore");
        // Acts only while a conversation is running, so calling it again or after stopConversation
        // never reaches XLManager.reStore.
        if(!isConversationStoped){
            isConversationStoped=true;
            isConversationListen=false;
            isConversationTalking=false;
            XLManager.reStore();
        }
    }


    /**需要超时时调用
     */
    public void conversationTimeOut() {
        // The "time_out" packet is sent only while running; the sendRequest result is only logged.
        if (!isConversationStoped) {
            PackageContent packageContent = new PackageContent();
            packageContent.put("msg_type", "time_out");
            try {
                int num = XLManager.sendRequest(packageContent);
                Log.d("yue.gan", "send Time out : " + num);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

//------------------------监听的增加，删除，清空------------------------//
    /**添加回调
     */
    public void addConversationListener(ConversationListener listener){
        // The list is created on demand, and the contains check keeps a listener from being
        // registered twice.
        if(listeners==null){
            listeners=new ArrayList<>();
        }
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }
    /**移除回调
     */
    public void removeConversationListener(ConversationListener listener){
        // The list object is kept even when it becomes empty.
        if(listeners!=null){
            if(listeners.contains(listener)){
                listeners.remove(listener);
            }
        }
    }
    /**清空回调
     */
    public void clearListeners(){
        // Empties the list without setting it to null, so later adds reuse it.
        if(listeners!=null){
            listeners.clear();
        }
    }

}
