/*
 * Parcelable group member stored as a database table keyed by userId, written to and read from a
 * Parcel as five strings.
 */
package com.belnomex.bevatingting.beans.chat;

import android.os.Parcel;
import android.os.Parcelable;
import com.gy.utils.database.annotation.DBTable;

/**
 * A member of a chat group; head indexes ChatActivity.ChatPortraitIds.
 */
@DBTable(primaryKey = "userId")
public class User implements Parcelable {
    /**
     * Primary key named in the DBTable annotation.
     */
    public String userId = "";
    public String uuid = "";
    public String groupId = "";
    /**
     * A string, so it must be parsed before it can be used as an index.
     */
    public String head = "";
    public String nickName = "";

    public User() {
    }

    /**
     * Reads in the write order userId, uuid, groupId, head, nickName; a new field must be added at
     * the same place on both sides.
     */
    protected User(Parcel in) {
        userId = in.readString();
        uuid = in.readString();
        groupId = in.readString();
        head = in.readString();
        nickName = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(uuid);
        dest.writeString(groupId);
        dest.writeString(head);
        dest.writeString(nickName);
    }
}
