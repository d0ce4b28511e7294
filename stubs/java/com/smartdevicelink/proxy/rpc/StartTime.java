/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.StartTime), which no registry serves.
 * A media clock time.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCStruct;

public class StartTime extends RPCStruct {

    public void setHours(Integer hours) {
        setParameters("hours", hours);
    }

    public void setMinutes(Integer minutes) {
        setParameters("minutes", minutes);
    }

    public void setSeconds(Integer seconds) {
        setParameters("seconds", seconds);
    }
}
