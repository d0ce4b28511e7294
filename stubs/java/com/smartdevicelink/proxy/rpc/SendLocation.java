/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.SendLocation), which no registry serves.
 * Sends a point to the head unit's navigation.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCRequest;

/**
 * Takes only a name, description, phone number and coordinates; the real request also takes
 * address lines and a location image.
 */
public class SendLocation extends RPCRequest {

    public SendLocation() {
        super("SendLocation");
    }

    public void setLocationName(String locationName) {
        setParameters("locationName", locationName);
    }

    public void setLocationDescription(String locationDescription) {
        setParameters("locationDescription", locationDescription);
    }

    public void setPhoneNumber(String phoneNumber) {
        setParameters("phoneNumber", phoneNumber);
    }

    public void setLongitudeDegrees(Double longitudeDegrees) {
        setParameters("longitudeDegrees", longitudeDegrees);
    }

    public Double getLongitudeDegrees() {
        return (Double) getParameters("longitudeDegrees");
    }

    public void setLatitudeDegrees(Double latitudeDegrees) {
        setParameters("latitudeDegrees", latitudeDegrees);
    }

    public Double getLatitudeDegrees() {
        return (Double) getParameters("latitudeDegrees");
    }
}
