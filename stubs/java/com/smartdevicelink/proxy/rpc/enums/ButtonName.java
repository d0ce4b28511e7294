/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.ButtonName), which no registry serves.
 * Hardware buttons of the head unit; CUSTOM_BUTTON is a soft button.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum ButtonName {
    OK, SEEKLEFT, SEEKRIGHT, CUSTOM_BUTTON, PRESET_1, PRESET_2
}
