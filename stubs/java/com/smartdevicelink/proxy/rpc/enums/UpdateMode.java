/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.UpdateMode), which no registry serves.
 * Media clock timer modes.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum UpdateMode {
    COUNTUP, COUNTDOWN, PAUSE, RESUME, CLEAR
}
