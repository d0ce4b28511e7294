/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.AudioStreamingState), which no registry serves.
 * Whether the head unit plays the app's audio.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum AudioStreamingState {
    AUDIBLE, ATTENUATED, NOT_AUDIBLE
}
