/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.SetMediaClockTimer), which no registry serves.
 * Starts, pauses or clears the media clock on the head unit.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.UpdateMode;
import com.smartdevicelink.proxy.RPCRequest;

public class SetMediaClockTimer extends RPCRequest {

    public SetMediaClockTimer() {
        super("SetMediaClockTimer");
    }

    public void setStartTime(StartTime startTime) {
        setParameters("startTime", startTime);
    }

    public void setEndTime(StartTime endTime) {
        setParameters("endTime", endTime);
    }

    public void setUpdateMode(UpdateMode updateMode) {
        setParameters("updateMode", updateMode);
    }
}
