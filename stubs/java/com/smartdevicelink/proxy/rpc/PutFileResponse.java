/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.PutFileResponse), which no registry serves.
 * Answer to PutFile.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCResponse;

public class PutFileResponse extends RPCResponse {

    public PutFileResponse() {
        super("PutFileResponse");
    }
}
