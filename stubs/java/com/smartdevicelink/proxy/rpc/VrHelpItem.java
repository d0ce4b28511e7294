/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.VrHelpItem), which no registry serves.
 * A line of the voice help list.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCStruct;

public class VrHelpItem extends RPCStruct {

    public void setPosition(Integer position) {
        setParameters("position", position);
    }

    public void setText(String text) {
        setParameters("text", text);
    }

    public void setImage(Image image) {
        setParameters("image", image);
    }
}
