/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.SetGlobalProperties), which no registry serves.
 * Sets the voice help and the help/timeout prompts.
 */
package com.smartdevicelink.proxy.rpc;

import java.util.List;
import com.smartdevicelink.proxy.RPCRequest;

public class SetGlobalProperties extends RPCRequest {

    public SetGlobalProperties() {
        super("SetGlobalProperties");
    }

    public void setVrHelpTitle(String vrHelpTitle) {
        setParameters("vrHelpTitle", vrHelpTitle);
    }

    public void setHelpPrompt(List<TTSChunk> helpPrompt) {
        setParameters("helpPrompt", helpPrompt);
    }

    public void setTimeoutPrompt(List<TTSChunk> timeoutPrompt) {
        setParameters("timeoutPrompt", timeoutPrompt);
    }

    public void setVrHelp(List<VrHelpItem> vrHelp) {
        setParameters("vrHelp", vrHelp);
    }
}
