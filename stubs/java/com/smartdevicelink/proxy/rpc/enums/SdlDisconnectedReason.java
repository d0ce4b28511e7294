/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason), which no registry serves.
 * Why the connection to the head unit closed.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum SdlDisconnectedReason {
    TRANSPORT_ERROR, IGNITION_OFF, BLUETOOTH_DISABLED, APPLICATION_REQUESTED_DISCONNECT
}
