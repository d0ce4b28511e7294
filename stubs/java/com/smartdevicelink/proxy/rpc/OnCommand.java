/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.OnCommand), which no registry serves.
 * The user picked one of the app's commands (menu or voice).
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.TriggerSource;
import com.smartdevicelink.proxy.RPCNotification;

public class OnCommand extends RPCNotification {

    public OnCommand() {
        super("OnCommand");
    }

    public void setCmdID(Integer cmdID) {
        setParameters("cmdID", cmdID);
    }

    public Integer getCmdID() {
        return (Integer) getParameters("cmdID");
    }

    public void setTriggerSource(TriggerSource triggerSource) {
        setParameters("triggerSource", triggerSource);
    }

    public TriggerSource getTriggerSource() {
        return (TriggerSource) getParameters("triggerSource");
    }
}
