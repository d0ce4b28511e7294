/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.SdlProxyALM), the app's connection to
 * a car head unit, which no registry serves. Each call builds the RPC the real proxy would send
 * (function and parameter names as in SDL) and hands it to the plain head unit of this stand-in,
 * HeadUnit, which records it and answers the listener on the main thread. Calls throw SdlException
 * once the proxy is disposed or while no head unit is connected.
 */
package com.smartdevicelink.proxy;

import com.smartdevicelink.exception.SdlException;
import com.smartdevicelink.proxy.interfaces.IProxyListenerALM;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.DisplayCapabilities;
import com.smartdevicelink.proxy.rpc.Image;
import com.smartdevicelink.proxy.rpc.SetMediaClockTimer;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.StartTime;
import com.smartdevicelink.proxy.rpc.TTSChunk;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.rpc.enums.InteractionMode;
import com.smartdevicelink.proxy.rpc.enums.Language;
import com.smartdevicelink.proxy.rpc.enums.TextAlignment;
import com.smartdevicelink.proxy.rpc.enums.UpdateMode;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Builds each RPC in memory and passes it to the shared HeadUnit.get() instance, where the real
 * proxy sends it to a head unit over a transport; after dispose every public method throws
 * SdlException.
 */
public class SdlProxyALM {
    private final IProxyListenerALM mListener;
    private final String mAppName;
    private volatile boolean mDisposed;

    /** Registers the app with the head unit; the listener hears from it once it is connected. */
    public SdlProxyALM(IProxyListenerALM listener, String appName, Boolean isMediaApp, Language languageDesired,
                       Language hmiDisplayLanguageDesired, String appID) throws SdlException {
        if (listener == null) {
            throw new SdlException("Listener cannot be null");
        }
        // Only the listener and app name are kept; isMediaApp, both languages and appID are
        // ignored, whereas the real proxy sends them when it registers the app with the head unit.
        mListener = listener;
        mAppName = appName;
        HeadUnit.get().attach(this);
    }

    IProxyListenerALM getListener() {
        return mListener;
    }

    String getAppName() {
        return mAppName;
    }

    public void dispose() throws SdlException {
        checkDisposed();
        mDisposed = true;
        HeadUnit.get().detach(this);
    }

    /** Drops the app's registration (commands, buttons, choice sets) and registers again. */
    public void resetProxy() throws SdlException {
        checkDisposed();
        HeadUnit.get().reset(this);
    }

    public void sendRPCRequest(RPCRequest request) throws SdlException {
        checkDisposed();
        // A null request is passed to HeadUnit as it is, unlike the real proxy, which throws
        // IllegalArgumentException.
        HeadUnit.get().receive(this, request);
    }

    public DisplayCapabilities getDisplayCapabilities() throws SdlException {
        checkDisposed();
        return HeadUnit.get().getDisplayCapabilities(this);
    }

    public void show(String mainText1, String mainText2, String mainText3, String mainText4, Image graphic,
                     Vector<SoftButton> softButtons, Vector<String> customPresets, TextAlignment alignment,
                     Integer correlationID) throws SdlException {
        show(mainText1, mainText2, mainText3, mainText4, null, null, null, graphic, softButtons, customPresets,
                alignment, correlationID);
    }

    public void show(String mainText1, String mainText2, String mainText3, String mainText4, String statusBar,
                     String mediaClock, String mediaTrack, Image graphic, Vector<SoftButton> softButtons,
                     Vector<String> customPresets, TextAlignment alignment, Integer correlationID) throws SdlException {
        RPCRequest show = new RPCRequest("Show");
        show.setParameters("mainField1", mainText1);
        show.setParameters("mainField2", mainText2);
        show.setParameters("mainField3", mainText3);
        show.setParameters("mainField4", mainText4);
        show.setParameters("statusBar", statusBar);
        show.setParameters("mediaClock", mediaClock);
        show.setParameters("mediaTrack", mediaTrack);
        show.setParameters("graphic", graphic);
        show.setParameters("softButtons", softButtons == null ? null : new ArrayList<SoftButton>(softButtons));
        show.setParameters("customPresets", customPresets == null ? null : new ArrayList<String>(customPresets));
        show.setParameters("alignment", alignment);
        show.setCorrelationID(correlationID);
        sendRPCRequest(show);
    }

    public void createInteractionChoiceSet(Vector<Choice> choiceSet, Integer interactionChoiceSetID,
                                           Integer correlationID) throws SdlException {
        RPCRequest create = new RPCRequest("CreateInteractionChoiceSet");
        create.setParameters("choiceSet", choiceSet == null ? null : new ArrayList<Choice>(choiceSet));
        create.setParameters("interactionChoiceSetID", interactionChoiceSetID);
        create.setCorrelationID(correlationID);
        sendRPCRequest(create);
    }

    public void addCommand(Integer commandID, Vector<String> vrCommands, Integer correlationID) throws SdlException {
        RPCRequest add = new RPCRequest("AddCommand");
        add.setParameters("cmdID", commandID);
        add.setParameters("vrCommands", vrCommands == null ? null : new ArrayList<String>(vrCommands));
        add.setCorrelationID(correlationID);
        sendRPCRequest(add);
    }

    public void subscribeButton(ButtonName buttonName, Integer correlationID) throws SdlException {
        RPCRequest subscribe = new RPCRequest("SubscribeButton");
        subscribe.setParameters("buttonName", buttonName);
        subscribe.setCorrelationID(correlationID);
        sendRPCRequest(subscribe);
    }

    public void listfiles(Integer correlationID) throws SdlException {
        RPCRequest list = new RPCRequest("ListFiles");
        list.setCorrelationID(correlationID);
        sendRPCRequest(list);
    }

    public void setappicon(String sdlFileName, Integer correlationID) throws SdlException {
        RPCRequest icon = new RPCRequest("SetAppIcon");
        icon.setParameters("syncFileName", sdlFileName);
        icon.setCorrelationID(correlationID);
        sendRPCRequest(icon);
    }

    /** Hours, minutes and seconds set the start time (COUNTUP); all null sends no time. */
    public void setMediaClockTimer(Integer hours, Integer minutes, Integer seconds, UpdateMode updateMode,
                                   Integer correlationID) throws SdlException {
        SetMediaClockTimer timer = new SetMediaClockTimer();
        if (hours != null || minutes != null || seconds != null) {
            StartTime start = new StartTime();
            start.setHours(hours);
            start.setMinutes(minutes);
            start.setSeconds(seconds);
            timer.setStartTime(start);
        }
        timer.setUpdateMode(updateMode);
        timer.setCorrelationID(correlationID);
        sendRPCRequest(timer);
    }

    public void alert(Vector<TTSChunk> ttsChunks, String alertText1, String alertText2, Boolean playTone,
                      Integer duration, Integer correlationID) throws SdlException {
        RPCRequest alert = new RPCRequest("Alert");
        alert.setParameters("ttsChunks", ttsChunks == null ? null : new ArrayList<TTSChunk>(ttsChunks));
        alert.setParameters("alertText1", alertText1);
        alert.setParameters("alertText2", alertText2);
        alert.setParameters("playTone", playTone);
        alert.setParameters("duration", duration);
        alert.setCorrelationID(correlationID);
        sendRPCRequest(alert);
    }

    public void alert(String ttsText, Boolean playTone, Integer correlationID) throws SdlException {
        alert(TTSChunkFactory.createSimpleTTSChunks(ttsText), null, null, playTone, null, correlationID);
    }

    public void speak(String ttsText, Integer correlationID) throws SdlException {
        RPCRequest speak = new RPCRequest("Speak");
        speak.setParameters("ttsChunks", TTSChunkFactory.createSimpleTTSChunks(ttsText));
        speak.setCorrelationID(correlationID);
        sendRPCRequest(speak);
    }

    /** Asks the user to pick from a choice set; the answer is a PerformInteractionResponse. */
    public void performInteraction(String initPrompt, String displayText, Integer interactionChoiceSetID,
                                   String helpPrompt, String timeoutPrompt, InteractionMode interactionMode,
                                   Integer timeout, Integer correlationID) throws SdlException {
        RPCRequest perform = new RPCRequest("PerformInteraction");
        perform.setParameters("initialPrompt", TTSChunkFactory.createSimpleTTSChunks(initPrompt));
        perform.setParameters("initialText", displayText);
        Vector<Integer> ids = new Vector<Integer>();
        ids.add(interactionChoiceSetID);
        perform.setParameters("interactionChoiceSetIDList", ids);
        perform.setParameters("helpPrompt", TTSChunkFactory.createSimpleTTSChunks(helpPrompt));
        perform.setParameters("timeoutPrompt", TTSChunkFactory.createSimpleTTSChunks(timeoutPrompt));
        perform.setParameters("interactionMode", interactionMode);
        perform.setParameters("timeout", timeout);
        perform.setCorrelationID(correlationID);
        sendRPCRequest(perform);
    }

    private void checkDisposed() throws SdlException {
        if (mDisposed) {
            throw new SdlException("This object has been disposed, it is no long capable of executing methods.");
        }
    }
}
