/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.TTSChunkFactory), which no registry
 * serves.
 */
package com.smartdevicelink.proxy;

import com.smartdevicelink.proxy.rpc.TTSChunk;
import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;

import java.util.Vector;

public class TTSChunkFactory {
    /** One TEXT chunk holding the text; null gives null, as in the real library. */
    public static Vector<TTSChunk> createSimpleTTSChunks(String text) {
        if (text == null) {
            return null;
        }
        TTSChunk chunk = new TTSChunk();
        chunk.setType(SpeechCapabilities.TEXT);
        chunk.setText(text);
        Vector<TTSChunk> chunks = new Vector<TTSChunk>();
        chunks.add(chunk);
        return chunks;
    }
}
