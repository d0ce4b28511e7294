/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.HMILevel), which no registry serves.
 * How far the app is on the head unit's screen.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum HMILevel {
    HMI_FULL, HMI_LIMITED, HMI_BACKGROUND, HMI_NONE
}
