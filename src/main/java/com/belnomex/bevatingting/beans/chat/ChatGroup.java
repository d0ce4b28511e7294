/*
 * Parcelable bundle of a chat group, the current user and the member list. It is built from nested
 * Parcelables so it can go through a Parcel as one object.
 */
package com.belnomex.bevatingting.beans.chat;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

/**
 * A chat group with the current user and all members.
 */
public class ChatGroup implements Parcelable {
    public Group group;
    public User user;
    public List<User> groupUsers;

    public ChatGroup() {
    }

    protected ChatGroup(Parcel in) {
        // Nested objects are read with their own class loaders, in the same order as
        // writeToParcel: group, user, then members.
        group = in.readParcelable(Group.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        // A null member list stays null.
        groupUsers = in.createTypedArrayList(User.CREATOR);
    }

    public static final Creator<ChatGroup> CREATOR = new Creator<ChatGroup>() {
        @Override
        public ChatGroup createFromParcel(Parcel in) {
            return new ChatGroup(in);
        }

        @Override
        public ChatGroup[] newArray(int size) {
            return new ChatGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(group, flags);
        dest.writeParcelable(user, flags);
        dest.writeTypedList(groupUsers);
    }
}
