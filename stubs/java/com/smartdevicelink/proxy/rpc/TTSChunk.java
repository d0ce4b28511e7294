/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.TTSChunk), which no registry serves.
 * A piece of text the head unit speaks.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;
import com.smartdevicelink.proxy.RPCStruct;

public class TTSChunk extends RPCStruct {

    public void setType(SpeechCapabilities type) {
        setParameters("type", type);
    }

    public void setText(String text) {
        setParameters("text", text);
    }
}
