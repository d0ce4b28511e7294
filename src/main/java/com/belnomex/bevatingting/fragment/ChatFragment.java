/*
 * Shows a family group chat stored in the local Table_Chat_Msg table, and lets the user hold a
 * button to record a voice message. Touch events on the talk button drive a small state machine
 * (talking, cancel, time up, too short). showStateView draws its prompts, and mHandler runs its
 * timers. A finished recording enters sendVoiceMsg, which moves it through token fetch, file
 * upload and send command via ChatController; each result comes back in onLoadSuccess or
 * onLoadError and re-enters sendVoiceMsg. Messages being sent are tracked in sendingMsgs by their
 * localTime string, and each state change is saved and followed by refreshList.
 */
package com.belnomex.bevatingting.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.ChatActivity;
import com.belnomex.bevatingting.adapter.ChatListAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.ChatMessage;
import com.belnomex.bevatingting.beans.chat.ChatMessageContent;
import com.belnomex.bevatingting.beans.chat.ChatMsgDBBean;
import com.belnomex.bevatingting.beans.chat.CloudStorage;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.ChatController;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.czt.mp3recorder.Recorder;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.log.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends BaseTtFrag implements View.OnClickListener, IDataLoadCallback {
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;

    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;

    @ViewInject(R.id.iv_title_right_btn)
    private ImageView mIvMemeber;

    @ViewInject(R.id.rlyt_title_right_btn)
    private View mVMember;

    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;

    @ViewInject(R.id.lv_content)
    private ListView mLvContent;

    @ViewInject(R.id.tv_talk)
    private TextView mTvTalk;

    @ViewInject(R.id.iv_state_voice_level)
    private ImageView mIvVoiceLevel;

    @ViewInject(R.id.tv_state_timeup)
    private TextView mTvTimeUp;

    @ViewInject(R.id.include_title)
    private View mVTitle;

    /**
     * 录音状态提示窗口
     */
    @ViewInject(R.id.rlyt_state)
    private View mVState;

    /**
     * 正在录制窗口
     */
    @ViewInject(R.id.rlyt_state_talking)
    private View mVStateTalking;

    /**
     * 取消录制窗口
     */
    @ViewInject(R.id.rlyt_state_cancel)
    private View mVStateTalkCancel;

    /**
     * 录音时长到时窗口
     */
    @ViewInject(R.id.rlyt_state_timeup)
    private View mVStateTalkTimeUp;

    /**
     * 录音时长太短窗口
     */
    @ViewInject(R.id.rlyt_state_short)
    private View mVStateTalkTooShort;


    /**
     * Adapter for the message list; refreshList replaces its data with every row of
     * Table_Chat_Msg.
     */
    private ChatListAdapter mAdapter;

    /**
     * Created in initViews; started on a press, then stopped (returning the file path) or
     * cancelled on release, time up or pause.
     */
    private Recorder mRecorderManage;


    /**
     * Screen-dim wake lock held only while the talk button is pressed; released on release,
     * cancel, failed start and onPause.
     */
    private PowerManager.WakeLock wakeLock;


    // 当前状态
    private final int STATE_NONE = 0; //默认
    private final int STATE_TALKING = 1; // 录音中...
    private final int STATE_TALK_CANCEL = 2; //取消发送
    private final int STATE_TALK_TIME_UP = 3; //时间到
    private final int STATE_TALK_TIME_TOO_SHORT = 4; //时间太短

    /**
     * Current prompt state; STATE_TALK_TIME_UP means the countdown is running and a release still
     * sends, STATE_TALK_CANCEL means a release discards the recording.
     */
    private int talkState = STATE_NONE;

    /**
     * Seconds shown in the final countdown; reset to 5 on each press and decremented once per
     * MSG_TALK_TIME_UP tick.
     */
    private int timeLeft = 5;

    /**
     * Read from the fragment arguments in initViews; its user id marks own messages and its group
     * dsn is the target of the send command.
     */
    private ChatGroup chatGroup;

    /**
     * Handler message ids; the values only need to differ from each other within mHandler.
     */
    private final int MSG_TALK_TIME_UP = 1;

    private final int MSG_TALK_TOO_SHORT = 2;

    private final int MSG_HIDE_STATE_VIEW = 3;

    private final int MSG_RELOAD_LIST = 5;

    private final int MSG_SHOW_VOICE_LEVEL = 8;

    /**
     * Wall-clock millis at recorder start and stop; their difference becomes the message duration,
     * and stopRecord as a string becomes the message's localTime key.
     */
    private long startRecord = 0L;

    private long stopRecord = 0L;

    /**
     * Set at each accepted press; used to ignore presses less than 1000 ms later and to flag
     * recordings under 1000 ms as too short.
     */
    private long recordStartTime;

    /**
     * True only between a successful recorder start and the matching release or pause; a release
     * without it does nothing more than drop the wake lock.
     */
    private boolean recordStarted;

    /**
     * Runs the timed parts of recording: the countdown, the delay before hiding a prompt, list
     * reloads posted by the receiver and the 200 ms volume polling.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TALK_TIME_UP://说话时间到
                    // Clears pending level polls so the volume image stops updating once the
                    // countdown starts; the countdown re-posts only itself below.
                    mHandler.removeMessages(MSG_SHOW_VOICE_LEVEL);
                    mHandler.removeMessages(MSG_TALK_TIME_UP);
                    // Worked timeline: the press posts this message at 55 s; it then shows 5, 4,
                    // 3, 2, 1 at 55 to 59 s, and at 60 s timeLeft is 0, so the recording is
                    // stopped and sent, capping a message near 60 s.
                    if (timeLeft > 0) {
                        talkState = STATE_TALK_TIME_UP;
                        // If the finger is already outside the button, the cancel prompt stays on
                        // screen while the state still becomes time up.
                        if (mVStateTalkCancel.getVisibility() == View.GONE) {
                            showStateView(STATE_TALK_TIME_UP);
                        }
                        mTvTimeUp.setText("" + timeLeft);
                        timeLeft--;
                        mHandler.sendEmptyMessageDelayed(MSG_TALK_TIME_UP, 1000);
                    } else {
                        // Stops and sends without waiting for release; the state becomes
                        // STATE_NONE, so the later release takes the cancel branch and only resets
                        // the button.
                        voicePath = mRecorderManage.stop();
                        stopRecord = System.currentTimeMillis();
                        sendVoiceMsg("" + stopRecord);
                        talkState = STATE_NONE;
                        showStateView(talkState);
                    }
                    break;
                case MSG_TALK_TOO_SHORT: //说话时间太短
                    showStateView(STATE_TALK_TIME_TOO_SHORT);
                    // The too-short prompt stays for one second before being hidden.
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_STATE_VIEW, 1000);
                    break;
                case MSG_HIDE_STATE_VIEW: //隐藏提示窗口
                    showStateView(STATE_NONE);
                    break;
                case MSG_RELOAD_LIST:
                    refreshList();
                    break;
                case MSG_SHOW_VOICE_LEVEL:
                    setVoiceLevel();
                    break;
            }
        }
    };

    /**
     * Opens ChatActivity with no extras.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, ChatActivity.class);
        context.startActivity(intent);
    }

    /**
     * Maps recorder volume to four images: below 100 level 1, below 300 level 2, below 500 level
     * 3, otherwise level 4; for example 250 gives level 2. It then reschedules itself every 200 ms
     * until a remove call stops it.
     */
    private void setVoiceLevel() {
        int strength = mRecorderManage.getVolume();
        if (strength < 100) {
            mIvVoiceLevel.setImageResource(R.mipmap.img_chat_voice_level1);
        } else if (strength < 300) {
            mIvVoiceLevel.setImageResource(R.mipmap.img_chat_voice_level2);
        } else if (strength < 500) {
            mIvVoiceLevel.setImageResource(R.mipmap.img_chat_voice_level3);
        } else {
            mIvVoiceLevel.setImageResource(R.mipmap.img_chat_voice_level4);
        }
        // Removing first keeps at most one poll queued.
        mHandler.removeMessages(MSG_SHOW_VOICE_LEVEL);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_VOICE_LEVEL, 200);
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates, but does not acquire, the wake lock used while recording.
        wakeLock = ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        mVTitle.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));
        mVBack.setVisibility(View.VISIBLE);
        mVMember.setVisibility(View.VISIBLE);
        mIvBack.setImageResource(R.mipmap.img_default_back);
        mIvMemeber.setImageResource(R.mipmap.img_chat_member);
        mVBack.setOnClickListener(this);
        mVMember.setOnClickListener(this);
        mTvTitle.setText("家庭聊天室");
        mTvTalk.setOnTouchListener(onTalkBtnTouchListener);
        mTvTalk.setText("按住说话");
        mRecorderManage = new Recorder(mActivity, 10485760L);
        Bundle bundle = getArguments();
        // Requires arguments carrying "chatGroup"; it must be set before refreshList, which hands
        // it to the adapter.
        chatGroup = (ChatGroup) bundle.getParcelable("chatGroup");
        mAdapter = new ChatListAdapter();
        mAdapter.setOnInnerViewClickListener(onChatInnerViewClickListener);
        mLvContent.setAdapter(mAdapter);
        // First load of stored messages.
        refreshList();
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        // mController, used for every network request below, is this controller.
        return ChatController.getInstance(mActivity);
    }

    /**
     * Measured on the first press only; the null check keeps the measurement from repeating.
     */
    private int[] talkBtnLocation = null;

    /**
     * Twice the button height; a MOVE event further above the button than this counts as leaving
     * it.
     */
    private int maxTalkHeight = 0;

    /**
     * Set when a press is refused for low free space, so the matching release returns right after
     * the wake lock check.
     */
    private boolean isSpaceFull;

    private View.OnTouchListener onTalkBtnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Ignores a press within 1000 ms of the last accepted one, returning false so
                    // this listener does not claim it; for example, last start at 10000 ms and a
                    // press at 10600 ms gives 9600 < 10000, so it is refused.
                    if (System.currentTimeMillis() - 1000 < recordStartTime) {//距离上次录音不够1s的,不给操作
                        return false;
                    }
                    // Refuses to record when the recorder reports a free size under 5; the press
                    // is still consumed.
                    if (mRecorderManage.getFreeSize() < 5) {
                        isSpaceFull = true;
                        LogUtils.d("kt", "sdcard剩余存储空间" + mRecorderManage.getFreeSize());
                        TipToast.makeText(mActivity,"存储空间不足，无法使用语言功能",Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    isSpaceFull = false;
                    try {
                        // Acquired before anything that can throw, so the catch block can release
                        // it.
                        wakeLock.acquire();
                        if (talkBtnLocation == null) {
                            talkBtnLocation = new int[2];
                            v.getLocationInWindow(talkBtnLocation);
                            maxTalkHeight = v.getHeight() * 2;
                        }
                        recordStartTime = System.currentTimeMillis();
                        // Resets the countdown and arms the time-up message at 55 s, leaving 5 s
                        // of countdown before the automatic stop.
                        timeLeft = 5;
                        talkState = STATE_TALKING;
                        mHandler.sendEmptyMessageDelayed(MSG_TALK_TIME_UP, 55 * 1000);
                        showStateView(talkState);
                        ((TextView) v).setText("松开结束");
                        v.setBackgroundResource(R.drawable.shap_btn_dart_gray);
                        //如果正在播放音乐，则停止
                        if (!BTApplication.getAudioPlayer().isMpdConnected()) {
                            BTApplication.getAudioPlayer().stop();
                        }
                        //停止播放聊天消息
                        BTApplication.getAudioPlayer().stopChatMsg();
                        mAdapter.stopVoiceAnim();
                        // The recorder starts after playback is stopped, and startRecord is taken
                        // right after, so the duration is measured from here.
                        mRecorderManage.start(System.currentTimeMillis());
                        startRecord = System.currentTimeMillis();
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_VOICE_LEVEL, 200);
                        // Set last, so any exception before this leaves it false.
                        recordStarted = true;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        recordStarted = false;
                        mHandler.removeMessages(MSG_TALK_TIME_UP);
                        TipToast.makeText(mActivity, "录音失败", Toast.LENGTH_SHORT).show();
                        showStateView(STATE_NONE);
                        v.setBackgroundResource(R.drawable.shap_btn_light_gray);
                        ((TextView) v).setText("按住说话");
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        if (null != mRecorderManage) {
                            mRecorderManage.cancel();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // y is relative to the button's top edge, so it is negative above it. With a
                    // 100 px button, maxTalkHeight is 200: y = -250 switches talking to cancel, y
                    // = -50 switches back, and exactly -200 changes nothing.
                    int yOffset = (int) e.getY();
                    if (yOffset > -maxTalkHeight && talkState == STATE_TALK_CANCEL) {
                        talkState = STATE_TALKING;
                        showStateView(STATE_TALKING);
                    } else if (yOffset > -maxTalkHeight && talkState == STATE_TALK_TIME_UP) {
                        showStateView(STATE_TALK_TIME_UP);
                        mTvTimeUp.setText("" + timeLeft);
                    } else if (yOffset < -maxTalkHeight) {
                        //移出范围:录音中则切换为取消状态,时间到时只显示取消提示
                        if (talkState == STATE_TALK_TIME_UP || talkState == STATE_NONE) {
                            if (talkState == STATE_NONE) {
                                showStateView(STATE_NONE);
                            } else {
                                showStateView(STATE_TALK_CANCEL);
                            }
                        } else {
                            talkState = STATE_TALK_CANCEL;
                            showStateView(STATE_TALK_CANCEL);
                        }
                    }
                    return true;
                // There is no break, so execution continues into ACTION_UP with talkState set to
                // cancel.
                case MotionEvent.ACTION_CANCEL://手势被系统或父控件取消:与上滑取消一样,不发送
                    talkState = STATE_TALK_CANCEL;
                case MotionEvent.ACTION_UP:
                    // Released before the early returns, so every release path drops the lock.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (isSpaceFull) {
                        return true;
                    }
                    if (!recordStarted) {//没开始,则无法结束录音
                        return true;
                    }
                    try {

                        // Only talking or time-up states send; cancel and STATE_NONE cancel the
                        // recorder. For example, a release 700 ms after the press stops the
                        // recorder and shows the too-short prompt, and nothing is sent.
                        if (talkState == STATE_TALKING || talkState == STATE_TALK_TIME_UP) {
                            long end = System.currentTimeMillis();
                            voicePath = mRecorderManage.stop();
                            if ((end - recordStartTime) < 1000) {
                                mHandler.sendEmptyMessage(MSG_TALK_TOO_SHORT);
                            } else {
                                // stopRecord is read by sendVoiceMsg both for the duration and as
                                // the localTime key.
                                stopRecord = System.currentTimeMillis();
                                sendVoiceMsg("" + stopRecord);
                            }
                        } else {
                            mRecorderManage.cancel();
                        }
                        talkState = STATE_NONE;
                        showStateView(talkState);
                        v.setBackgroundResource(R.drawable.shap_btn_light_gray);
                        ((TextView) v).setText("按住说话");
                        // Removes the countdown and volume polling so neither fires after release.
                        if (recordStarted) {
                            mHandler.removeMessages(MSG_TALK_TIME_UP);
                            mHandler.removeMessages(MSG_SHOW_VOICE_LEVEL);
                            recordStarted = false;
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        showStateView(STATE_NONE);
                        v.setBackgroundResource(R.drawable.shap_btn_light_gray);
                        ((TextView) v).setText("按住说话");
                        TipToast.makeText(mActivity, "语音发送失败", Toast.LENGTH_SHORT).show();
                    }

                    return true;
            }
            return true;
        }
    };

    /**
     * Path returned by the last recorder stop; new messages copy it into audioUrl.
     */
    private String voicePath;

    /**
     * Entry point both for new recordings and for each later step of a tracked message, keyed by
     * localTime. It returns only when there is no file path and the key is not tracked, so a
     * tracked message continues even with an empty voicePath.
     */
    private void sendVoiceMsg(String localTime) {
        if (TextUtils.isEmpty(voicePath) && (sendingMsgs == null || !sendingMsgs.containsKey(localTime))) {
            return;
        }
        if (sendingMsgs == null) {
            sendingMsgs = new HashMap<>();
        }
        ChatMsgDBBean chatMessage = null;
        if (sendingMsgs.containsKey(localTime)) {
            chatMessage = sendingMsgs.get(localTime);
        } else {
            // New entry: duration in ms from startRecord to stopRecord (1000 and 4500 give
            // "3500"), while cTime is in seconds.
            chatMessage = new ChatMsgDBBean();
            chatMessage.duration = "" + (stopRecord - startRecord);
            chatMessage.userId = chatGroup.user.userId;
            chatMessage.localTime = localTime;
            chatMessage.cTime = "" + System.currentTimeMillis() / 1000;  //秒，与收到的消息相同
            chatMessage.commandId = "2000003";
            chatMessage.state = ChatMsgDBBean.State.Uploading;  //2：通过云储存上传文件
            chatMessage.audioUrl = voicePath;  //上传的录音文件
            sendingMsgs.put(localTime, chatMessage);
        }

        // The token is kept in cloudStorage, so only the first message fetches one; later messages
        // go straight to upload or send according to their state.
        if (cloudStorage == null || TextUtils.isEmpty(cloudStorage.upToken)) {
            getToken(chatMessage.localTime);
        } else {
            // Other states, such as Readed, are saved and refreshed but start no request.
            if (chatMessage.state == ChatMsgDBBean.State.Uploading || chatMessage.state == ChatMsgDBBean.State.UploadingFail) {
                uploadFile(chatMessage.localTime);
            } else if (chatMessage.state == ChatMsgDBBean.State.Sending || chatMessage.state == ChatMsgDBBean.State.SendingFail) {
                sendCommand(chatMessage.localTime);
            }
        }

        // Saved on every call, so the list shows each state change.
        BTApplication.getDBHelper().saveChatMsg(chatMessage);
        refreshList();
    }

    /**
     * The localTime goes in the request bundle under "time"; the callbacks read "time" from extra
     * to find the tracked message.
     */
    private void getToken(String localTime) {
        Bundle bundle = new Bundle();
        bundle.putString("time", localTime);
        ((ChatController) mController).loadData("UpToken", bundle, this, true);
    }

    /**
     * Uses the cached token; untracked keys are ignored.
     */
    private void uploadFile(String time) {
        if (sendingMsgs != null && sendingMsgs.containsKey(time)) {
            ChatMsgDBBean chatMessage = sendingMsgs.get(time);
            Bundle bundle = new Bundle();
            bundle.putString("path", chatMessage.audioUrl);
            bundle.putString("token", cloudStorage.upToken);
            bundle.putString("time", time);
            ((ChatController) mController).loadData("UploadFile", bundle, this, true);
        }
    }

    /**
     * The upload result, which the upload callback stores in extra, is sent as the audio url in
     * the JSON content together with the duration.
     */
    private void sendCommand(String time) {
        if (sendingMsgs != null && sendingMsgs.containsKey(time)) {
            ChatMsgDBBean chatMessage = sendingMsgs.get(time);
            ChatMessageContent chatContent = new ChatMessageContent();
            chatContent.audioUrl = chatMessage.extra;
            chatContent.duration = chatMessage.duration;
            String content = BTApplication.getHttpUtils().object2JsonStr(chatContent);
            Bundle params = new Bundle();
            params.putString("device", "1");
            params.putString("commandId", "2000003");
            params.putString("dsn", chatGroup.group.dsn);
            params.putString("userId", chatGroup.user.userId);
            params.putString("content", content);
            params.putString("time", time);
            ((ChatController) mController).loadData("SendCommand", params, this, true);
        }
    }

    /**
     * Upload token holder shared by all messages once a token request succeeds.
     */
    private CloudStorage cloudStorage;

    /**
     * Messages being sent or failed, keyed by localTime; created lazily by whichever path needs it
     * first.
     */
    private Map<String, ChatMsgDBBean> sendingMsgs;

    /**
     * Moves the tracked message one step and re-enters sendVoiceMsg: token success sets Uploading,
     * upload success sets Sending and keeps the returned string in extra, and command success sets
     * Readed and saves it. Results for untracked keys are dropped.
     */
    @Override
    public void onLoadSuccess(String key, Object data, Object extra) {
        String localTime = ((Bundle) extra).getString("time");
        if (sendingMsgs == null || !sendingMsgs.containsKey(localTime)) {
            return;
        }
        ChatMsgDBBean chatMessage = sendingMsgs.get(localTime);
        LogUtils.d("sam.lee", "chat success : " + extra);
        switch (key) {
            case "UpToken"://获取token成功
                cloudStorage = (CloudStorage) data;
                chatMessage.state = ChatMsgDBBean.State.Uploading;
                sendingMsgs.put(localTime, chatMessage);
                sendVoiceMsg(localTime);
                break;
            case "UploadFile": //上传文件成功
                chatMessage.state = ChatMsgDBBean.State.Sending;
                chatMessage.extra = (String) data;
                sendingMsgs.put(localTime, chatMessage);
                sendVoiceMsg(localTime);
                break;
            case "SendCommand": //发送消息成功
                // Readed ends the chain; sendVoiceMsg is not called again, so no further request
                // goes out.
                chatMessage.state = ChatMsgDBBean.State.Readed;
                sendingMsgs.put(localTime, chatMessage);
                BTApplication.getDBHelper().saveChatMsg(chatMessage);
                refreshList();
                LogUtils.d("sam.lee", "send success");
                break;
        }
    }

    @Override
    public void onLoadFail(String key, Object extra) {

    }

    /**
     * Marks the failed step so the adapter can offer a resend: token or upload errors become
     * UploadingFail and send errors become SendingFail. A null extra is ignored.
     */
    @Override
    public void onLoadError(String key, Object extra) {

        if (extra != null) {
            String localTime = ((Bundle) extra).getString("time");
            if (sendingMsgs == null || !sendingMsgs.containsKey(localTime)) {
                return;
            }
            ChatMsgDBBean chatMessage = sendingMsgs.get(localTime);
            switch (key) {
                case "UpToken"://获取token失败
                    chatMessage.state = ChatMsgDBBean.State.UploadingFail;
                    sendingMsgs.put(localTime, chatMessage);
                    break;
                case "UploadFile": //上传文件失败
                    chatMessage.state = ChatMsgDBBean.State.UploadingFail;
                    sendingMsgs.put(localTime, chatMessage);
                    break;
                case "SendCommand": //发送消息失败
                    chatMessage.state = ChatMsgDBBean.State.SendingFail;
                    sendingMsgs.put(localTime, chatMessage);
                    break;
            }
            BTApplication.getDBHelper().saveChatMsg(chatMessage);
            refreshList();
        }

    }

    /**
     * Leaving the page mid-press cancels the recording and resets the UI; removing the timers
     * keeps the countdown from stopping and sending after the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        try {
            if (mRecorderManage.isRecording()) {
                mRecorderManage.cancel();
            }
        } catch (Exception e) {
            LogUtils.e("ChatFragment", "cancel record: " + e);
        }
        if (recordStarted) {//按住说话时离开页面:录音已取消,复位按钮与提示,不再倒计时
            recordStarted = false;
            mHandler.removeMessages(MSG_TALK_TIME_UP);
            mHandler.removeMessages(MSG_SHOW_VOICE_LEVEL);
            talkState = STATE_NONE;
            showStateView(talkState);
            mTvTalk.setBackgroundResource(R.drawable.shap_btn_light_gray);
            mTvTalk.setText("按住说话");
        }
    }

    /**
     * Reloads all rows of Table_Chat_Msg on each call and hands them, with chatGroup, to the
     * adapter.
     */
    private void refreshList() {
        String sql = "select * from Table_Chat_Msg";
        TtDBHelper helper = BTApplication.getDBHelper();
        helper.getColumnCount("Table_Chat_Msg");
        List<ChatMsgDBBean> list = helper.query(ChatMsgDBBean.class, sql, null);
        mAdapter.setChatGroup(chatGroup);
        mAdapter.setData(list);
    }

    /**
     * Hides every prompt first so that at most one shows; STATE_NONE hides the whole container,
     * and an unlisted value leaves an empty container visible.
     */
    private void showStateView(int state) {
        mVStateTalking.setVisibility(View.GONE);
        mVStateTalkCancel.setVisibility(View.GONE);
        mVStateTalkTimeUp.setVisibility(View.GONE);
        mVStateTalkTooShort.setVisibility(View.GONE);
        mVState.setVisibility(View.VISIBLE);
        switch (state) {
            case STATE_NONE:
                mVState.setVisibility(View.GONE);
                break;
            case STATE_TALKING:
                mVStateTalking.setVisibility(View.VISIBLE);
                break;
            case STATE_TALK_CANCEL:
                mVStateTalkCancel.setVisibility(View.VISIBLE);
                break;
            case STATE_TALK_TIME_UP:
                mVStateTalkTimeUp.setVisibility(View.VISIBLE);
                break;
            case STATE_TALK_TIME_TOO_SHORT:
                mVStateTalkTooShort.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The left title button closes the activity; the right one opens the member list for this
     * group.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlyt_title_left_img_btn:
                mActivity.finish();
                break;
            case R.id.rlyt_title_right_btn://进入群成员列表页面
                ActivityStarter.startChatMemeberActivity(mActivity, chatGroup);
                break;
        }
    }

    private ChatMessageReceiver chatMessageReceiver;

    /**
     * The null check stops double registration across repeated onStart calls; onDestroy
     * unregisters the receiver and clears the field.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (chatMessageReceiver == null) {
            chatMessageReceiver = new ChatMessageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belnomex.bevatingting.received.chatmsg.action");
            filter.addAction("com.belnomex.bevatingting.received.dissolved.action");
            mActivity.registerReceiver(chatMessageReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.unregisterReceiver(chatMessageReceiver);
        chatMessageReceiver = null;
        mAdapter.release();
    }

    /**
     * Callbacks from list items; each change is written to the database and the list is reloaded.
     */
    private ChatListAdapter.OnInnerViewClickListener onChatInnerViewClickListener = new ChatListAdapter.OnInnerViewClickListener() {
        @Override
        public void onLongClick(ChatMsgDBBean chatMessage) {
            // A long press deletes by localTime, the same key used for messages being sent.
            BTApplication.getDBHelper().delete("Table_Chat_Msg", "localTime=?", new String[]{chatMessage.localTime});
            refreshList();
        }

        @Override
        public void onUnReadStateChange() {
            refreshList();
        }

        @Override
        public void onAnimChange(ChatMsgDBBean chatMessage) {
            // A null message only clears the running item and skips the refresh.
            mAdapter.setRunningMsg(chatMessage);
            if (chatMessage == null) {
                return;
            }
            // Playing an unread message marks it read and stores it.
            if (chatMessage.state == ChatMsgDBBean.State.UnReaded) {
                chatMessage.state = ChatMsgDBBean.State.Readed;
                BTApplication.getDBHelper().insertOrReplace("Table_Chat_Msg", chatMessage);
            }
            refreshList();
        }

        @Override
        public void onResendClick(ChatMsgDBBean chatMessage) {
            // Only failed messages can be resent; the state steps back to Uploading or Sending, so
            // sendVoiceMsg resumes at the failed step. The message is put in sendingMsgs because
            // an item from the list may not be tracked yet.
            if (chatMessage.state == ChatMsgDBBean.State.UploadingFail) {
                chatMessage.state = ChatMsgDBBean.State.Uploading;
            } else if (chatMessage.state == ChatMsgDBBean.State.SendingFail) {
                chatMessage.state = ChatMsgDBBean.State.Sending;
            } else {
                return;
            }
            if (sendingMsgs == null) {
                sendingMsgs = new HashMap<>();
            }
            sendingMsgs.put(chatMessage.localTime, chatMessage);
            BTApplication.getDBHelper().insertOrReplace("Table_Chat_Msg", chatMessage);
            sendVoiceMsg(chatMessage.localTime);
        }
    };

    /**
     * Handles incoming chat messages and group dissolution for this screen.
     */
    class ChatMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belnomex.bevatingting.received.chatmsg.action".equals(intent.getAction())) {
                ChatMessage chatMessage = intent.getParcelableExtra("msg");
                // Own messages are skipped because sendVoiceMsg already stores them; others are
                // stored with cTime as localTime, and the list reload is posted through mHandler.
                if (!chatMessage.userId.equals(chatGroup.user.userId)) {
                    ChatMsgDBBean bean = new ChatMsgDBBean(chatMessage, 1);
                    bean.localTime = chatMessage.cTime;
                    BTApplication.getDBHelper().insertOrReplace("Table_Chat_Msg", bean);
                    mHandler.sendEmptyMessage(MSG_RELOAD_LIST);
                }
            } else if ("com.belnomex.bevatingting.received.dissolved.action".equals(intent.getAction())) {
                // When the group is dissolved, shows a toast and closes the screen.
                TipToast.makeText(mActivity, "群组已解散", Toast.LENGTH_SHORT).show();
                mActivity.finish();
            }
        }
    }
}
