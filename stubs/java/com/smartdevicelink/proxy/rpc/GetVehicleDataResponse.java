/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.GetVehicleDataResponse), which no registry serves.
 * Answer to GetVehicleData.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCResponse;

public class GetVehicleDataResponse extends RPCResponse {

    public GetVehicleDataResponse() {
        super("GetVehicleDataResponse");
    }
}
