/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.InteractionMode), which no registry serves.
 * How the user may answer a PerformInteraction.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum InteractionMode {
    MANUAL_ONLY, VR_ONLY, BOTH
}
