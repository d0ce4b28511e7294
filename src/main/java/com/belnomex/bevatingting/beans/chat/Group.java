/*
 * Parcelable chat group stored as a database table keyed by id, with its device, name and manager.
 * It is written to and read from a Parcel as four strings.
 */
package com.belnomex.bevatingting.beans.chat;

import android.os.Parcel;
import android.os.Parcelable;
import com.gy.utils.database.annotation.DBTable;

/**
 * A chat group of a device (dsn); manager is the userId of its manager.
 */
@DBTable(primaryKey = "id")
public class Group implements Parcelable {
    /**
     * Primary key of the table; empty by default until set.
     */
    public String id = "";
    public String dsn = "";
    public String name = "";
    public String manager = "";

    public Group() {
    }

    /**
     * Must read the strings in the order writeToParcel writes them: id, dsn, name, manager.
     */
    protected Group(Parcel in) {
        id = in.readString();
        dsn = in.readString();
        name = in.readString();
        manager = in.readString();
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(dsn);
        dest.writeString(name);
        dest.writeString(manager);
    }
}
