/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.Image), which no registry serves.
 * An image on the head unit: a built-in one or a file the app sent.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.ImageType;
import com.smartdevicelink.proxy.RPCStruct;

public class Image extends RPCStruct {

    public void setImageType(ImageType imageType) {
        setParameters("imageType", imageType);
    }

    public void setValue(String value) {
        setParameters("value", value);
    }
}
