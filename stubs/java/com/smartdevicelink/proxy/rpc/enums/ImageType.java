/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.ImageType), which no registry serves.
 * Whether an image is built into the head unit or a file the app sent.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum ImageType {
    STATIC, DYNAMIC
}
