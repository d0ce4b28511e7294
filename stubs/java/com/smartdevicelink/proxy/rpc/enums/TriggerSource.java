/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.TriggerSource), which no registry serves.
 * How the user picked a command or choice.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum TriggerSource {
    TS_MENU, TS_VR, TS_KEYBOARD
}
