/*
 * Shows a group chat's message history as list rows. Voice clips appear as left or right bubbles
 * with sender name, portrait, length and send state. Join, quit and rename events appear as one
 * line of text. getView reuses a ViewHolder per row, stops any animation a recycled row still
 * carries, then bindViews picks the layout from commandId. Tapping a bubble plays its audioUrl
 * through the application audio player and animates that bubble; runningAnim, vCurrentAnimView,
 * runningMsg and currentPlayPath track that one clip across rows, and a delayed handler message
 * ends the animation after the clip's length. setChatGroup must be called before any row binds,
 * because binding reads the group's users and name and the current user's id.
 */
package com.belnomex.bevatingting.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ChatActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.audioplayer.ChatMsgPlayer;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.ChatMsgDBBean;
import com.belnomex.bevatingting.beans.chat.User;
import com.gy.utils.date.DateUtils;
import com.gy.utils.string.StringUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 群聊消息列表适配器
 */
public class ChatListAdapter extends BaseAdapter {

    /**
     * Rows shown, indexed directly by position; the reference passed to setData is kept, and a
     * null list gives zero rows.
     */
    private List<ChatMsgDBBean> datas;
    /**
     * Name shown on bubbles whose message came from the device; setChatGroup replaces it with the
     * group name.
     */
    private String mDeviceName = "贝瓦故事机";
    private ChatGroup chatGroup;
    /**
     * Current user's id, set by setChatGroup; voice messages whose userId equals it are drawn on
     * the right with send-state indicators.
     */
    private String mUid;
    // 列表内部视图的事件回调
    protected OnInnerViewClickListener mListener;

    /**
     * Bubble that should keep animating when its row is rebound, matched by audioUrl in
     * bindVoiceData and cleared by stopVoiceAnim.
     */
    private ChatMsgDBBean runningMsg;// 在停止和开始的传递的对象

    /**
     * Registers with the application-wide audio player, so error and completion of any chat clip
     * reach this adapter until release().
     */
    public ChatListAdapter() {
        mediaPlayerManage = BTApplication.getAudioPlayer();
        mediaPlayerManage.addOnChatPlayerListener(chatPlayerListener);
    }

    /**
     * Unregisters from the audio player; the chat screen calls it when it is destroyed.
     */
    public void release() {
        mediaPlayerManage.removeOnChatPlayerListener(chatPlayerListener);
    }

    public void setOnInnerViewClickListener(OnInnerViewClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Does not start anything by itself; the animation is attached when the row holding this
     * message is next bound.
     */
    public void setRunningMsg(ChatMsgDBBean chatMsg) {
        this.runningMsg = chatMsg;
    }

    // 回调接口，给本activity 回调消息改变的信息
    public static interface OnInnerViewClickListener {
        /**
         * Receives the message stored in the pressed bubble's tag.
         */
        public void onLongClick(ChatMsgDBBean chatMessage);

        /**
         * Receives the message that just started playing, or null when the player reports an error
         * or completion.
         */
        public void onAnimChange(ChatMsgDBBean chatMessage);
        // 语音的 已读未读
        public void onUnReadStateChange();
        // 重发
        public void onResendClick(ChatMsgDBBean chatMessage);
    }

    /**
     * Reads group.name and user.userId, so both must be non-null; the list is not refreshed here,
     * so rows rebind only on the next setData or notifyDataSetChanged.
     */
    public void setChatGroup(ChatGroup chatGroup) {
        this.chatGroup = chatGroup;
        mDeviceName = chatGroup.group.name;
        mUid = chatGroup.user.userId;
    }

    /**
     * Keeps the caller's list rather than a copy and redraws every visible row.
     */
    public void setData(List<ChatMsgDBBean> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer; a row's message is reached through datas or the
        // bubble's tag.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Set in the constructor; the click handler fetches it again if it is null.
     */
    private AudioPlayer mediaPlayerManage;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A view is inflated only when none is recycled; its ViewHolder is cached in the tag so
        // later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.tvExtraMsg = (TextView) convertView.findViewById(R.id.tv_item_extra_msg);
            holder.tvReciveTime = (TextView) convertView.findViewById(R.id.tv_time);
            // 来自于内用户
            holder.rlytRight = convertView.findViewById(R.id.rlyt_item_right);
            holder.ivRightPortrait = (ImageView) convertView.findViewById(R.id.iv_item_right_portrait);
            holder.vRightVoice = convertView.findViewById(R.id.llyt_item_right_voice);
            holder.ivRightVoice = (ImageView) convertView.findViewById(R.id.iv_item_right_voice);
            holder.tvRightName = (TextView) convertView.findViewById(R.id.tv_item_right_name);
            holder.tvRightLength = (TextView) convertView.findViewById(R.id.tv_item_right_length);
            holder.ivRightMsgTip = (ImageView) convertView.findViewById(R.id.iv_item_right_tip);
            // 来自于用户
            holder.rlytLeft = convertView.findViewById(R.id.rlyt_item_left);
            holder.ivLeftPortrait = (ImageView) convertView.findViewById(R.id.iv_item_left_portrait);
            holder.vLeftVoice = convertView.findViewById(R.id.llyt_item_left_voice);
            holder.ivLeftVoice = (ImageView) convertView.findViewById(R.id.iv_item_left_voice);
            holder.tvLeftName = (TextView) convertView.findViewById(R.id.tv_item_left_name);
            holder.tvLeftLength = (TextView) convertView.findViewById(R.id.tv_item_left_length);
            holder.ivLeftMsgTip = (ImageView) convertView.findViewById(R.id.iv_item_left_tip);
            holder.pgSending = (ProgressBar)convertView.findViewById(R.id.pg_item_right_progress);
            holder.ivResend = (ImageView)convertView.findViewById(R.id.iv_item_right_resend);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // 页面开始执行动画去掉动画
        AnimationDrawable leftAnimDrawable = (AnimationDrawable) holder.ivLeftVoice.getDrawable();
        AnimationDrawable rightAnimDrawable = (AnimationDrawable) holder.ivRightVoice.getDrawable();
        stopVoiceAnim(leftAnimDrawable, holder.vLeftVoice);
        stopVoiceAnim(rightAnimDrawable, holder.vRightVoice);

        bindViews(position, holder);

        return convertView;
    }

    private void bindViews(int position, ViewHolder holder) {
        // 重置所有显示条目
        ChatMsgDBBean message = datas.get(position);
        // Each case below makes visible only what it needs, so everything is hidden first;
        // otherwise a recycled row would keep the previous message's bubble or text.
        holder.rlytLeft.setVisibility(View.GONE);
        holder.rlytRight.setVisibility(View.GONE);
        holder.tvExtraMsg.setVisibility(View.GONE);
        holder.tvReciveTime.setVisibility(View.GONE);

        // Unknown command ids fall to the default case and show the raw id as text.
        switch (message.commandId) {
            case "2000003":// 语音
                bindVoiceData(position, holder);
                break;
            case "2000002":// 退出群组
                // If the leaving user is no longer in groupUsers, nothing is shown and the row
                // stays empty.
                User quitUser = null;
                for (User user : chatGroup.groupUsers) {
                    if (user.userId.equals(message.userId)) {
                        quitUser = user;
                        break;
                    }
                }
                if (quitUser != null) {
                    holder.tvExtraMsg.setVisibility(View.VISIBLE);
                    holder.tvExtraMsg.setText(quitUser.nickName + "退出群组");
                }
                break;
            case "2000001":// 加入群组
                User joinUser = null;
                for (User user : chatGroup.groupUsers) {
                    if (user.userId.equals(message.userId)) {
                        joinUser = user;
                        break;
                    }
                }
                if (joinUser != null) {
                    holder.tvExtraMsg.setVisibility(View.VISIBLE);
                    holder.tvExtraMsg.setText(joinUser.nickName + "加入群组");
                }
                break;
            case "2000004":// 群名改变
                // Uses the group's current name, not a value from the message, so every rename row
                // shows the latest name.
                holder.tvExtraMsg.setVisibility(View.VISIBLE);
                holder.tvExtraMsg.setText("设备名称更改为：" + chatGroup.group.name);
                break;
            default:
                holder.tvExtraMsg.setVisibility(View.VISIBLE);
                holder.tvExtraMsg.setText("" + message.commandId);
                break;
        }
    }

    /**
     *
     * @description
     * 类型为音频时绑定信息<br>
     */
    private void bindVoiceData(int position, ViewHolder holder) {
        ChatMsgDBBean message = datas.get(position);
        // Null when the sender is not in groupUsers; the name then falls back and the portrait
        // falls back to index 0.
        User user = getUserInfo(message.userId);
        String name = "";
        int portraitIndex = 0;
        int duration = 0;
        try {
            if (user == null) {
                name = "佚名";
            } else {
                name = user.nickName;
            }
            duration = message.getDurationInSec();
            // duration is read before user.head, so a sender missing from groupUsers keeps its
            // duration. The user.head access on a null user throws, and the catch sets
            // portraitIndex to 0.
            if (StringUtils.isNumeric(user.head)) {
                // A numeric head string chooses the portrait, e.g. head "3" gives portrait index
                // 3; a non-numeric head keeps 0.
                portraitIndex = Integer.parseInt(user.head);
            }
            // An index past the end of the portrait table falls back to the first portrait instead
            // of throwing when the array is read below.
            if (portraitIndex >= ChatActivity.ChatPortraitIds.length) {
                portraitIndex = 0;
            }
        } catch (Exception e) {
            portraitIndex = 0;
        }

        // Messages with device "2" are drawn on the left under the device name and the first
        // portrait, whoever the sender is; the unread tip shows only for UnReaded.
        if ("2".equals(message.device)) {
            holder.rlytLeft.setVisibility(View.VISIBLE);
            holder.rlytRight.setVisibility(View.GONE);
            holder.tvLeftName.setText(mDeviceName);
            holder.ivLeftPortrait.setImageResource(ChatActivity.ChatPortraitIds[0]);
            holder.tvLeftLength.setText(duration + "\"");
            holder.vLeftVoice.setTag(R.id.tag_key, message);
            holder.vLeftVoice.setOnClickListener(onMessageViewClick);
            holder.vLeftVoice.setOnLongClickListener(longClickListener);
            setVoiceViewLen(holder.vLeftVoice, duration);
            if (message.state != ChatMsgDBBean.State.UnReaded) {
                holder.ivLeftMsgTip.setVisibility(View.GONE);
            } else {
                holder.ivLeftMsgTip.setVisibility(View.VISIBLE);
            }
            // Re-attaches the running animation to this row's drawable, so a playing clip scrolled
            // away and back keeps animating.
            if (runningMsg != null && message.audioUrl.equals(runningMsg.audioUrl)) {
                runningAnim = (AnimationDrawable) ((ImageView) holder.vLeftVoice.findViewById(R.id.iv_item_left_voice)).getDrawable();
                vCurrentAnimView = holder.vLeftVoice;
                startVoiceAnim();
            }
        } else {
            // The current user's own clips go on the right, where the send state is also shown.
            if (mUid.equals(message.userId)) {
                holder.rlytLeft.setVisibility(View.GONE);
                holder.rlytRight.setVisibility(View.VISIBLE);
                holder.tvRightName.setText(name);
                holder.ivRightPortrait.setImageResource(ChatActivity.ChatPortraitIds[portraitIndex]);
                holder.tvRightLength.setText(duration + "\"");
                holder.vRightVoice.setTag(R.id.tag_key, message);
                holder.vRightVoice.setOnClickListener(onMessageViewClick);
                holder.vRightVoice.setOnLongClickListener(longClickListener);
                setVoiceViewLen(holder.vRightVoice, duration);
                // Sending or Uploading shows the spinner; SendingFail or UploadingFail shows the
                // resend icon, tagged with the message for onResendClick; any other state shows
                // only the unread tip when UnReaded.
                if (message.state == ChatMsgDBBean.State.Sending ||
                        message.state == ChatMsgDBBean.State.Uploading) {
                    holder.pgSending.setVisibility(View.VISIBLE);
                    holder.ivResend.setVisibility(View.GONE);
                    holder.ivRightMsgTip.setVisibility(View.GONE);
                } else if (message.state == ChatMsgDBBean.State.SendingFail ||
                        message.state == ChatMsgDBBean.State.UploadingFail) {
                    holder.ivResend.setVisibility(View.VISIBLE);
                    holder.pgSending.setVisibility(View.GONE);
                    holder.ivRightMsgTip.setVisibility(View.GONE);
                    holder.ivResend.setTag(R.id.tag_key, message);
                    holder.ivResend.setOnClickListener(onResendClick);
                } else {
                    if (message.state == ChatMsgDBBean.State.UnReaded) {
                        holder.ivRightMsgTip.setVisibility(View.VISIBLE);
                    } else {
                        holder.ivRightMsgTip.setVisibility(View.GONE);
                    }
                    holder.ivResend.setVisibility(View.GONE);
                    holder.pgSending.setVisibility(View.GONE);
                }
                if (runningMsg != null && message.audioUrl.equals(runningMsg.audioUrl)) {
                    runningAnim = (AnimationDrawable) ((ImageView) holder.vRightVoice.findViewById(R.id.iv_item_right_voice)).getDrawable();
                    vCurrentAnimView = holder.vRightVoice;
                    startVoiceAnim();
                }
            } else {
                // Other members' clips go on the left with their own name and portrait.
                holder.rlytLeft.setVisibility(View.VISIBLE);
                holder.rlytRight.setVisibility(View.GONE);
                holder.tvLeftName.setText(name);
                holder.ivLeftPortrait.setImageResource(ChatActivity.ChatPortraitIds[portraitIndex]);
                holder.tvLeftLength.setText(duration + "\"");
                holder.vLeftVoice.setTag(R.id.tag_key, message);
                holder.vLeftVoice.setOnClickListener(onMessageViewClick);
                holder.vLeftVoice.setOnLongClickListener(longClickListener);
                setVoiceViewLen(holder.vLeftVoice, duration);
                if (message.state == ChatMsgDBBean.State.UnReaded) {
                    holder.ivLeftMsgTip.setVisibility(View.VISIBLE);
                } else {
                    holder.ivLeftMsgTip.setVisibility(View.GONE);
                }
                if (runningMsg != null && message.audioUrl.equals(runningMsg.audioUrl)) {
                    runningAnim = (AnimationDrawable) ((ImageView) holder.vLeftVoice.findViewById(R.id.iv_item_left_voice)).getDrawable();
                    vCurrentAnimView = holder.vLeftVoice;
                    startVoiceAnim();
                }
            }
        }

        // cTime holds seconds and is multiplied by 1000 for Date; a non-numeric value becomes 0.
        // For example, "1500000000" becomes 1500000000000 ms. The first row always shows its time.
        // Later rows show it only when DateUtils.isCloseEnough finds it not close to the previous
        // row's time.
        if (position == 0) {
            long timestamp = StringUtils.isNumeric(message.cTime) ? Long.parseLong(message.cTime) : 0L;
            holder.tvReciveTime.setText(DateUtils.getTimestampString(new Date(timestamp * 1000)));
            holder.tvReciveTime.setVisibility(View.VISIBLE);
        } else {
            long curTimestamp = StringUtils.isNumeric(message.cTime) ? Long.parseLong(message.cTime) : 0L;
            long preTimestamp = StringUtils.isNumeric(datas.get(position - 1).cTime) ? Long.parseLong(datas.get(position - 1).cTime) : 0L;
            if (DateUtils.isCloseEnough(curTimestamp * 1000, preTimestamp * 1000)) {
                holder.tvReciveTime.setVisibility(View.GONE);
            } else {
                long timestamp = StringUtils.isNumeric(message.cTime) ? Long.parseLong(message.cTime) : 0L;
                holder.tvReciveTime.setText(DateUtils.getTimestampString(new Date(timestamp * 1000)));
                holder.tvReciveTime.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 根据语音时长设置语音条宽度
     *
     * @param lengSec 语音的时间
     */
    private void setVoiceViewLen(View vVoice, int lengSec) {
        // Width has three steps: up to 10 s gives 100dp, up to 20 s gives 140dp, and longer gives
        // 180dp. A 15 s clip on a density-2 screen is 280 px; the float result is truncated by the
        // int cast.
        ViewGroup.LayoutParams params = vVoice.getLayoutParams();
        DisplayMetrics mDisplayMetrics = vVoice.getContext().getResources().getDisplayMetrics();
        if (lengSec <= 10) {
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, mDisplayMetrics);
        } else if (lengSec <= 20) {
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, mDisplayMetrics);
        } else {
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, mDisplayMetrics);
        }
        vVoice.setLayoutParams(params);
    }

    /**
     * Linear scan that returns the first user with a matching id, or null when none matches.
     */
    private User getUserInfo(String userId) {
        for (User user : chatGroup.groupUsers) {
            if (user.userId.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the adapter; it
     * ends the animation once the delay set in onMessageViewClick elapses.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP_ANIM:// 停止动画
                    stopVoiceAnim();
                    break;
                default:
                    break;
            }
        }
    };

    // 停止播放动画时的消息
    private final int MSG_STOP_ANIM = 1;

    // 页面播放语音的
    private AnimationDrawable runningAnim;
    /**
     * audioUrl of the clip most recently started by a tap; comparing against it decides whether a
     * tap stops the current clip or switches clips. Stopping does not clear it.
     */
    private String currentPlayPath;
    /**
     * Bubble whose background is swapped between plain and dark; it is set together with
     * runningAnim.
     */
    private View vCurrentAnimView;

    /**
     * Player error and completion only notify the host with null; the bubble's animation is ended
     * by the handler timer or by the host.
     */
    private ChatMsgPlayer.OnChatPlayerListener chatPlayerListener = new ChatMsgPlayer.OnChatPlayerListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onError() {
            if (mListener != null) {
                mListener.onAnimChange(null);
            }
        }

        @Override
        public void onComplete() {
            if (mListener != null) {
                mListener.onAnimChange(null);
            }
        }
    };

    private View.OnClickListener onMessageViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The drawable is taken from whichever side's icon the tapped bubble holds; any other
            // view id leaves it null, and then playback runs without animation.
            AnimationDrawable clickAnimDrawable = null;
            if (v.getId() == R.id.llyt_item_left_voice) {
                ImageView iv = (ImageView) v.findViewById(R.id.iv_item_left_voice);
                clickAnimDrawable = (AnimationDrawable) iv.getDrawable();
            } else if (v.getId() == R.id.llyt_item_right_voice) {
                ImageView iv = (ImageView) v.findViewById(R.id.iv_item_right_voice);
                clickAnimDrawable = (AnimationDrawable) iv.getDrawable();
            }

            if (mediaPlayerManage == null) {
                mediaPlayerManage = BTApplication.getAudioPlayer();
            }
            ChatMsgDBBean message = (ChatMsgDBBean) v.getTag(R.id.tag_key);
            // Three cases: another clip is playing, so switch to this one; this clip is playing,
            // so stop it; nothing is playing, so start this one.
            if (mediaPlayerManage.isChatMsgPlaying()) {
                if (!message.audioUrl.equals(currentPlayPath)) {
                    stopVoiceAnim();
                    mediaPlayerManage.stopChatMsg();
                    mediaPlayerManage.playChatMsg(message.audioUrl);
                    if (mListener != null) {
                        mListener.onAnimChange(message);
                    }
                    currentPlayPath = message.audioUrl;
                    // Drops the pending stop from the previous clip so its timer cannot end the
                    // new clip's animation early.
                    mHandler.removeMessages(MSG_STOP_ANIM);
                    int durationInSec = message.getDurationInSec();
                    // The animation stops after the clip's stated length, e.g. 7 s posts the stop
                    // 7000 ms later.
                    mHandler.sendEmptyMessageDelayed(MSG_STOP_ANIM, durationInSec * 1000);
                    if (clickAnimDrawable != null) {
                        runningAnim = clickAnimDrawable;
                        runningMsg = message;
                        vCurrentAnimView = v;
                        startVoiceAnim();
                    }
                } else {
                    // A second tap on the playing clip stops playback, its pending timer and its
                    // animation together.
                    mediaPlayerManage.stopChatMsg();
                    mHandler.removeMessages(MSG_STOP_ANIM);
                    stopVoiceAnim();
                }
            } else {
                if (clickAnimDrawable != null) {
                    runningAnim = clickAnimDrawable;
                    runningMsg = message;
                    vCurrentAnimView = v;
                    startVoiceAnim();
                }
                mediaPlayerManage.playChatMsg(message.audioUrl);
                if (mListener != null) {
                    mListener.onAnimChange(message);
                }
                currentPlayPath = message.audioUrl;
                // Only a start from idle reports a read-state change; switching from another clip
                // does not.
                if (mListener != null) {
                    mListener.onUnReadStateChange();
                }

                int durationInSec = message.getDurationInSec();
                mHandler.removeMessages(MSG_STOP_ANIM);
                mHandler.sendEmptyMessageDelayed(MSG_STOP_ANIM, durationInSec * 1000);
            }
        }
    };
    /** 长按时 */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ChatMsgDBBean chatMessage = (ChatMsgDBBean) v.getTag(R.id.tag_key);
            mListener.onLongClick(chatMessage);
            // Returning false leaves the long press unconsumed, so Android also delivers a click
            // on release, and that click starts or stops playback.
            return false;
        }
    };
    /**
     * The resend icon's tag is set only for failed sends, so the message passed on is the failed
     * one.
     */
    private View.OnClickListener onResendClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                ChatMsgDBBean msg = (ChatMsgDBBean) v.getTag(R.id.tag_key);
                mListener.onResendClick(msg);
            }
        }
    };

    /**
     * Does nothing if the animation is already running; otherwise it starts the frames and darkens
     * the bubble background for its side.
     */
    private void startVoiceAnim() {
        if (runningAnim != null && !runningAnim.isRunning()) {
            runningAnim.start();
            if (vCurrentAnimView.getId() == R.id.llyt_item_left_voice) {
                vCurrentAnimView.setBackgroundResource(R.drawable.img_chat_msg_left_dark);
            } else if (vCurrentAnimView.getId() == R.id.llyt_item_right_voice) {
                vCurrentAnimView.setBackgroundResource(R.drawable.img_chat_msg_right_dark);
            }
        }
    }

    /**
     * Clears runningMsg even when nothing is animating, so a later rebind does not restart the old
     * clip. Frame 0 is selected so the icon returns to its resting image.
     */
    public void stopVoiceAnim() {
        runningMsg = null;
        if (runningAnim != null && runningAnim.isRunning()) {
            runningAnim.stop();
            runningAnim.selectDrawable(0);
            if (vCurrentAnimView.getId() == R.id.llyt_item_left_voice) {
                vCurrentAnimView.setBackgroundResource(R.drawable.img_chat_msg_left);
            } else if (vCurrentAnimView.getId() == R.id.llyt_item_right_voice) {
                vCurrentAnimView.setBackgroundResource(R.drawable.img_chat_msg_right);
            }
        }
    }

    /**
     * Resets one row's drawable and background without touching runningMsg or runningAnim; getView
     * uses it on recycled rows.
     */
    public void stopVoiceAnim(AnimationDrawable animDrawable, View view) {
        if (animDrawable != null && animDrawable.isRunning()) {
            animDrawable.stop();
            animDrawable.selectDrawable(0);
            if (view.getId() == R.id.llyt_item_left_voice) {
                view.setBackgroundResource(R.drawable.img_chat_msg_left);
            } else if (view.getId() == R.id.llyt_item_right_voice) {
                view.setBackgroundResource(R.drawable.img_chat_msg_right);
            }
        }
    }

    /**
     * One per inflated row, kept in the view's tag. Each row holds both the left and right
     * bubbles, and bindViews chooses which one is visible.
     */
    private class ViewHolder {
        public TextView tvExtraMsg;
        public TextView tvReciveTime;
        // 来自于内用户
        public View rlytRight;
        public ImageView ivRightPortrait;
        public View vRightVoice;
        public ImageView ivRightVoice;
        public TextView tvRightName;
        public TextView tvRightLength;
        public ImageView ivRightMsgTip;
        // 来自于用户
        public View rlytLeft;
        public ImageView ivLeftPortrait;
        public View vLeftVoice;
        public ImageView ivLeftVoice;
        public TextView tvLeftName;
        public TextView tvLeftLength;
        public ImageView ivLeftMsgTip;
        // 右侧发送区域
        public ProgressBar pgSending;
        public ImageView ivResend;
    }

}
