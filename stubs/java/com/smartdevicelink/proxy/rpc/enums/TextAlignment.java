/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.TextAlignment), which no registry serves.
 * Alignment of Show text.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum TextAlignment {
    LEFT_ALIGNED, RIGHT_ALIGNED, CENTERED
}
