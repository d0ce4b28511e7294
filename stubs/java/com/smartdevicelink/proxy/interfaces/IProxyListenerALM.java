/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.interfaces.IProxyListenerALM), which
 * no registry serves. Only the callbacks the app handles; SdlProxyALM calls them on the main thread.
 */
package com.smartdevicelink.proxy.interfaces;

import com.smartdevicelink.proxy.rpc.GetVehicleDataResponse;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;
import com.smartdevicelink.proxy.rpc.PutFileResponse;
import com.smartdevicelink.proxy.rpc.SendLocationResponse;
import com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason;

/**
 * Declares eight callbacks; the real interface also requires onError and a response callback for
 * each request, such as onShowResponse.
 */
public interface IProxyListenerALM {
    void onOnHMIStatus(OnHMIStatus notification);

    void onProxyClosed(String info, Exception e, SdlDisconnectedReason reason);

    void onOnCommand(OnCommand notification);

    void onOnButtonPress(OnButtonPress notification);

    void onPerformInteractionResponse(PerformInteractionResponse response);

    void onPutFileResponse(PutFileResponse response);

    void onSendLocationResponse(SendLocationResponse response);

    void onGetVehicleDataResponse(GetVehicleDataResponse response);
}
