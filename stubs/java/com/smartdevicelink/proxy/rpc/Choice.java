/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.Choice), which no registry serves.
 * One choice of an interaction choice set: picked by menu or by saying one of its VR commands.
 */
package com.smartdevicelink.proxy.rpc;

import java.util.List;
import com.smartdevicelink.proxy.RPCStruct;

public class Choice extends RPCStruct {

    public void setChoiceID(Integer choiceID) {
        setParameters("choiceID", choiceID);
    }

    public Integer getChoiceID() {
        return (Integer) getParameters("choiceID");
    }

    public void setMenuName(String menuName) {
        setParameters("menuName", menuName);
    }

    public void setVrCommands(List<String> vrCommands) {
        setParameters("vrCommands", vrCommands);
    }

    @SuppressWarnings("unchecked")
    public List<String> getVrCommands() {
        return (List<String>) getParameters("vrCommands");
    }

    public void setImage(Image image) {
        setParameters("image", image);
    }
}
