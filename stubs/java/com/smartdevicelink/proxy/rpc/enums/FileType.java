/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.enums.FileType), which no registry serves.
 * Types of files sent with PutFile.
 */
package com.smartdevicelink.proxy.rpc.enums;

public enum FileType {
    GRAPHIC_BMP, GRAPHIC_JPEG, GRAPHIC_PNG, AUDIO_WAVE, AUDIO_MP3, BINARY
}
