/*
 * Records a device as a database row keyed by deviceDsn, with its type code, address, name, last
 * connect time and Wi-Fi SSID. The same record can be passed across Android Parcels.
 */
package com.belnomex.bevatingting.beans.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.gy.utils.database.annotation.DBTable;

/**
 * beva的设备，目前用于持久化以前连接过的设备
 */
@DBTable(primaryKey = "deviceDsn")
public class BevaDevice implements Parcelable {

    /**
     * Holds one of the Type codes and starts as TYPE_UNKNOWN until a caller sets it.
     */
    public int deviceType = Type.TYPE_UNKNOWN;

    public String deviceAddress = "";

    public String deviceName = "";

    public String lastConnectTime = "";

    public String deviceDsn = "";

    public String deviceWifiSSid = "";

    public BevaDevice() {
    }

    /**
     * Reads deviceType as an int first, then the five strings in the order writeToParcel writes
     * them. Reordering one side alone would shift every value after it.
     */
    protected BevaDevice(Parcel in) {
        deviceType = in.readInt();
        deviceAddress = in.readString();
        deviceName = in.readString();
        lastConnectTime = in.readString();
        deviceDsn = in.readString();
        deviceWifiSSid = in.readString();
    }

    public static final Creator<BevaDevice> CREATOR = new Creator<BevaDevice>() {
        @Override
        public BevaDevice createFromParcel(Parcel in) {
            return new BevaDevice(in);
        }

        @Override
        public BevaDevice[] newArray(int size) {
            return new BevaDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceType);
        dest.writeString(deviceAddress);
        dest.writeString(deviceName);
        dest.writeString(lastConnectTime);
        dest.writeString(deviceDsn);
        dest.writeString(deviceWifiSSid);
    }

    /**
     * Type codes stored in deviceType. The values are 0, 1 and 10, so they are not consecutive.
     */
    public final static class Type {

        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_BLUETOOTH_V1 = 1;
        public static final int TYPE_WIFI_V1 = 10;
    }
}
