/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.Language), which no registry serves.
 * Languages of the head unit.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum Language {
    EN_US, ZH_CN
}
