/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.DisplayCapabilities), which no registry serves.
 * What the head unit's display can do.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCStruct;

public class DisplayCapabilities extends RPCStruct {

    public void setGraphicSupported(Boolean graphicSupported) {
        setParameters("graphicSupported", graphicSupported);
    }

    public Boolean getGraphicSupported() {
        return (Boolean) getParameters("graphicSupported");
    }
}
