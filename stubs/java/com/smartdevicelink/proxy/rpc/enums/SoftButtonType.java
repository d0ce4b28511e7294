/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.SoftButtonType), which no registry serves.
 * What a soft button shows.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum SoftButtonType {
    SBT_TEXT, SBT_IMAGE, SBT_BOTH
}
