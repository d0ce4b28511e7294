/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.SoftButton), which no registry serves.
 * A button on the head unit's screen; pressing it sends OnButtonPress CUSTOM_BUTTON with its id.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.SoftButtonType;
import com.smartdevicelink.proxy.rpc.enums.SystemAction;
import com.smartdevicelink.proxy.RPCStruct;

public class SoftButton extends RPCStruct {

    public void setSoftButtonID(Integer softButtonID) {
        setParameters("softButtonID", softButtonID);
    }

    public Integer getSoftButtonID() {
        return (Integer) getParameters("softButtonID");
    }

    public void setText(String text) {
        setParameters("text", text);
    }

    public void setType(SoftButtonType type) {
        setParameters("type", type);
    }

    public void setIsHighlighted(Boolean isHighlighted) {
        setParameters("isHighlighted", isHighlighted);
    }

    public void setSystemAction(SystemAction systemAction) {
        setParameters("systemAction", systemAction);
    }

    public void setImage(Image image) {
        setParameters("image", image);
    }
}
