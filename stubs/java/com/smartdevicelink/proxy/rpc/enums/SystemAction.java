/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.SystemAction), which no registry serves.
 * What the head unit does when a soft button is pressed.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum SystemAction {
    DEFAULT_ACTION, STEAL_FOCUS, KEEP_CONTEXT
}
