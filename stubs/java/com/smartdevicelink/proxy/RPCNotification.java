/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.RPCNotification), which no registry
 * serves. A message the head unit sends on its own (status, button press, command).
 */
package com.smartdevicelink.proxy;

public class RPCNotification extends RPCMessage {
    public RPCNotification(String functionName) {
        super(functionName);
    }
}
