/*
 * Bundles the server configuration: a TtUrlConfig of endpoint strings, a list of Splash entries
 * and a hash. The whole bundle can be passed across Android Parcels.
 */
package com.belnomex.bevatingting.beans.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Tt系统配置信息
 * <p/>
 * {
 * "result": "success",//结果代码
 * "data": {
 * "ttConfig": {
 * "systemUrl"://url参数
 * "splash"//起始tips
 * "hash":
 * } }
 */
public class TtConfig implements Parcelable {
    public TtUrlConfig systemUrl;
    public List<Splash> splash;
    public String hash = "";

    public TtConfig() {
    }

    /**
     * Read order must match writeToParcel: systemUrl, then splash, then hash. systemUrl is rebuilt
     * with TtUrlConfig's class loader, and a null written there reads back as null.
     */
    protected TtConfig(Parcel in) {
        systemUrl = in.readParcelable(TtUrlConfig.class.getClassLoader());
        splash = in.createTypedArrayList(Splash.CREATOR);
        hash = in.readString();
    }

    public static final Creator<TtConfig> CREATOR = new Creator<TtConfig>() {
        @Override
        public TtConfig createFromParcel(Parcel in) {
            return new TtConfig(in);
        }

        @Override
        public TtConfig[] newArray(int size) {
            return new TtConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(systemUrl, flags);
        dest.writeTypedList(splash);
        dest.writeString(hash);
    }
}
