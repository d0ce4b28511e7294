/*
 * Parcelable chat message whose optional content, a plain non-Parcelable class, is flattened into
 * the parcel by hand behind a presence flag.
 */
package com.belnomex.bevatingting.beans.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pushed chat message; commandId "2000003" is a voice message whose content holds the audio.
 */
public class ChatMessage implements Parcelable {
    public String userId = "";
    public String device = "";
    public String commandId = "";
    public String dsn = "";
    public String cTime = "";
    /**
     * Not Parcelable itself, so its two strings are written inline in writeToParcel.
     */
    public ChatMessageContent content;

    public ChatMessage() {
    }

    protected ChatMessage(Parcel in) {
        userId = in.readString();
        device = in.readString();
        commandId = in.readString();
        dsn = in.readString();
        cTime = in.readString();
        // This is the flag written by writeToParcel: 1 means content follows as audioUrl then
        // duration, and 0 means content stays null.
        if (in.readInt() == 1) {
            content = new ChatMessageContent();
            content.audioUrl = in.readString();
            content.duration = in.readString();
        }
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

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
        // The flag goes first so the reader knows whether to read the two content strings; without
        // it a null content would shift the stream.
        dest.writeInt(content == null ? 0 : 1);
        if (content != null) {
            dest.writeString(content.audioUrl);
            dest.writeString(content.duration);
        }
    }
}
