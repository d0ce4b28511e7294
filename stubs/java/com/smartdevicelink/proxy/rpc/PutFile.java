/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.PutFile), which no registry serves.
 * Sends a file (e.g. an image) to the head unit; the answer is a PutFileResponse.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.FileType;
import com.smartdevicelink.proxy.RPCRequest;

public class PutFile extends RPCRequest {

    public PutFile() {
        super("PutFile");
    }

    public void setSdlFileName(String sdlFileName) {
        setParameters("sdlFileName", sdlFileName);
    }

    public String getSdlFileName() {
        return (String) getParameters("sdlFileName");
    }

    public void setFileType(FileType fileType) {
        setParameters("fileType", fileType);
    }

    public void setPersistentFile(Boolean persistentFile) {
        setParameters("persistentFile", persistentFile);
    }

    public void setBulkData(byte[] bulkData) {
        setParameters("bulkData", bulkData);
    }

    public byte[] getBulkData() {
        return (byte[]) getParameters("bulkData");
    }
}
