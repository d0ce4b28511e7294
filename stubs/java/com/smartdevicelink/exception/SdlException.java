/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.exception.SdlException), which no registry
 * serves. Thrown by the proxy when it cannot send (disposed, or no head unit connected).
 */
package com.smartdevicelink.exception;

public class SdlException extends Exception {
    public SdlException(String message) {
        super(message);
    }
}
