/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.PerformInteractionResponse), which no registry serves.
 * Answer to PerformInteraction: the choice the user picked, or a failure (e.g. TIMED_OUT).
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCResponse;

public class PerformInteractionResponse extends RPCResponse {

    public PerformInteractionResponse() {
        super("PerformInteractionResponse");
    }

    public void setChoiceID(Integer choiceID) {
        setParameters("choiceID", choiceID);
    }

    public Integer getChoiceID() {
        return (Integer) getParameters("choiceID");
    }
}
