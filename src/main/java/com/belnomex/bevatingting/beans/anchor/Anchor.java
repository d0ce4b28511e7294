/*
 * Parcelable anchor record with its id, name, picture, description and playlists, so it can be
 * written to and rebuilt from a Parcel.
 */
package com.belnomex.bevatingting.beans.anchor;

import android.os.Parcel;
import android.os.Parcelable;
import com.belnomex.bevatingting.beans.media.Playlist;
import java.util.List;

public class Anchor implements Parcelable {
    public String id = "";
    public String name = "";
    public String picUrl = "";
    public String description = "";
    public List<Playlist> plists;

    public Anchor() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected Anchor(Parcel in) {
        id = in.readString();
        name = in.readString();
        picUrl = in.readString();
        description = in.readString();
        // A null playlist list written by writeTypedList comes back as null.
        plists = in.createTypedArrayList(Playlist.CREATOR);
    }

    public static final Creator<Anchor> CREATOR = new Creator<Anchor>() {
        @Override
        public Anchor createFromParcel(Parcel in) {
            return new Anchor(in);
        }

        @Override
        public Anchor[] newArray(int size) {
            return new Anchor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(picUrl);
        dest.writeString(description);
        dest.writeTypedList(plists);
    }
}
