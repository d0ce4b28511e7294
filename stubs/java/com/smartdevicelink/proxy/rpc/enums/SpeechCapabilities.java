/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities), which no registry serves.
 * Kinds of TTS chunk.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum SpeechCapabilities {
    TEXT
}
