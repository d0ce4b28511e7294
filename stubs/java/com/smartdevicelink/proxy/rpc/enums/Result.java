/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.Result), which no registry serves.
 * Result codes of RPC responses.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum Result {
    SUCCESS, INVALID_DATA, INVALID_ID, DISALLOWED, TIMED_OUT, ABORTED, REJECTED
}
