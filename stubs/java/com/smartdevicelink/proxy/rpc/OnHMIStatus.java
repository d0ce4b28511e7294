/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.OnHMIStatus), which no registry serves.
 * The app's HMI level and audio state on the head unit.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.RPCNotification;

/**
 * Carries no system context, unlike the real notification, which has getSystemContext and
 * setSystemContext.
 */
public class OnHMIStatus extends RPCNotification {

    public OnHMIStatus() {
        super("OnHMIStatus");
    }

    public void setHmiLevel(HMILevel hmiLevel) {
        setParameters("hmiLevel", hmiLevel);
    }

    public HMILevel getHmiLevel() {
        return (HMILevel) getParameters("hmiLevel");
    }

    public void setAudioStreamingState(AudioStreamingState audioStreamingState) {
        setParameters("audioStreamingState", audioStreamingState);
    }

    public AudioStreamingState getAudioStreamingState() {
        return (AudioStreamingState) getParameters("audioStreamingState");
    }

    public void setFirstRun(Boolean firstRun) {
        setParameters("firstRun", firstRun);
    }

    public Boolean getFirstRun() {
        return (Boolean) getParameters("firstRun");
    }
}
