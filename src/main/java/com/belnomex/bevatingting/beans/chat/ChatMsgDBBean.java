/*
 * Stores a trimmed chat message as a database row keyed by localTime, and carries it across
 * Android Parcels. A row is built from a ChatMessage plus a delivery state, whose codes are
 * defined in the nested State class. getDurationInSec turns the stored duration text into whole
 * seconds for display.
 */
package com.belnomex.bevatingting.beans.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.gy.utils.database.annotation.DBTable;

/**
 * 简化只保存相关信息的聊天数据Bean
 */
@DBTable(primaryKey = "localTime")
public class ChatMsgDBBean implements Parcelable {

    public String userId = "";
    public String device = "";
    public String commandId = "";
    public String dsn = "";
    public String cTime = "";

    /**
     * 远程的跟本地的都放这
     */
    public String audioUrl = "";

    public String duration = "";

    /**
     * 扩展字段
     */
    public String extra = "";

    /**
     * 客户端接受或发送消息的时间
     */
    public String localTime = "";

    /**
     * 状态
     */
    public int state;

    public ChatMsgDBBean() {
    }

    /**
     * Copies the message's identity fields and the given state. audioUrl and duration are taken
     * only when content is non-null; otherwise they keep their "" defaults. localTime and extra
     * are not set here.
     */
    public ChatMsgDBBean(ChatMessage chatMessage, int state) {
        this.userId = chatMessage.userId;
        this.device = chatMessage.device;
        this.commandId = chatMessage.commandId;
        this.dsn = chatMessage.dsn;
        this.cTime = chatMessage.cTime;
        this.state = state;

        if (chatMessage.content != null) {
            this.audioUrl = chatMessage.content.audioUrl;
            this.duration = chatMessage.content.duration;
        }
    }

    /**
     * Must mirror writeToParcel field for field. Note that state is read before localTime, so
     * changing either side alone shifts every later value.
     */
    protected ChatMsgDBBean(Parcel in) {
        userId = in.readString();
        device = in.readString();
        commandId = in.readString();
        dsn = in.readString();
        cTime = in.readString();
        audioUrl = in.readString();
        duration = in.readString();
        extra = in.readString();
        state = in.readInt();
        localTime = in.readString();
    }

    public static final Creator<ChatMsgDBBean> CREATOR = new Creator<ChatMsgDBBean>() {
        @Override
        public ChatMsgDBBean createFromParcel(Parcel in) {
            return new ChatMsgDBBean(in);
        }

        @Override
        public ChatMsgDBBean[] newArray(int size) {
            return new ChatMsgDBBean[size];
        }
    };

    /**
     * Parses duration as an integer, divides by 1000 and rounds up. For example, "1500" becomes
     * 1.5, which rounds to 2, and "1000" becomes exactly 1. A null or non-numeric duration throws
     * inside the try and yields 0.
     */
    public int getDurationInSec() {
        int durationInSec = 0;
        try {
            durationInSec = Integer.parseInt(this.duration);
            durationInSec = (int) Math.ceil(durationInSec / 1000f);
        } catch (Exception ignored) {
        }
        return durationInSec;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(device);
        dest.writeString(commandId);
        dest.writeString(dsn);
        dest.writeString(cTime);
        dest.writeString(audioUrl);
        dest.writeString(duration);
        dest.writeString(extra);
        dest.writeInt(state);
        dest.writeString(localTime);
    }

    /**
     * 消息状态
     */
    public final static class State {
        public static final int Readed = 0;
        public static final int UnReaded = 1;
        public static final int Uploading = 2;
        public static final int UploadingFail = 3;
        public static final int Sending = 4;
        public static final int SendingFail = 5;
    }
}
