/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.OnButtonPress), which no registry serves.
 * The user pressed a subscribed button, or a soft button (CUSTOM_BUTTON with its id).
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.RPCNotification;

public class OnButtonPress extends RPCNotification {

    public OnButtonPress() {
        super("OnButtonPress");
    }

    public void setButtonName(ButtonName buttonName) {
        setParameters("buttonName", buttonName);
    }

    public ButtonName getButtonName() {
        return (ButtonName) getParameters("buttonName");
    }

    public void setCustomButtonName(Integer customButtonName) {
        setParameters("customButtonName", customButtonName);
    }

    public Integer getCustomButtonName() {
        return (Integer) getParameters("customButtonName");
    }
}
