/*
 * Part of the SmartDeviceLink 4.x stand-in (no counterpart in the real library): the plain car
 * head unit that SdlProxyALM talks to, with the hooks the start and tests use to act as the driver.
 *
 * One head unit per process. A new proxy registers with it; it connects when system property
 * "sdl.headunit" is "true" at that moment, or later through connect(). Once connected it sends
 * OnHMIStatus (HMI_NONE first; activate() or setHmiStatus() change it; firstRun is true on the
 * first HMI_FULL of a connection), records every request the app sends (getSent), keeps what the
 * app built (screen fields and soft buttons of Show, AddCommand voice commands, subscribed
 * buttons, choice sets, files) and answers PutFile, SendLocation and PerformInteraction. The
 * display supports graphics unless "sdl.graphic" is "false". Listener callbacks come on the main
 * thread.
 */
package com.smartdevicelink.proxy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.smartdevicelink.exception.SdlException;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.DisplayCapabilities;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;
import com.smartdevicelink.proxy.rpc.PutFile;
import com.smartdevicelink.proxy.rpc.PutFileResponse;
import com.smartdevicelink.proxy.rpc.SendLocation;
import com.smartdevicelink.proxy.rpc.SendLocationResponse;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.InteractionMode;
import com.smartdevicelink.proxy.rpc.enums.Result;
import com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason;
import com.smartdevicelink.proxy.rpc.enums.TriggerSource;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state sits behind the instance lock: the driver hooks and proxy-side entry points are
 * synchronized, and the private helpers run only from them or from the timeout task, which takes
 * the lock itself. No event goes to the listener directly; each one is built under the lock and
 * posted to a main-looper Handler. Every posted task except onProxyClosed checks isCurrent when it
 * runs, so a proxy that was detached, replaced or disconnected in the meantime gets nothing. A
 * proxy's state is dropped in three places: attach clears the previous proxy's state and the sent
 * log, register (on connect and on reset) clears what the app built before sending HMI_NONE, and
 * disconnect clears it as well. Only one PerformInteraction runs at a time. A second one is
 * rejected, and an unknown choice set id gives INVALID_ID. A main-looper timer answers TIMED_OUT
 * after the request's timeout, or 10 seconds when it has none, unless a choice, a spoken match, a
 * reset, a disconnect or a detach ends the interaction first.
 */
public class HeadUnit {
    public static final String CONNECT_PROPERTY = "sdl.headunit";
    public static final String GRAPHIC_PROPERTY = "sdl.graphic";
    private static final String TAG = "sdl-headunit";
    private static final int DEFAULT_INTERACTION_TIMEOUT_MS = 10000;
    private static final HeadUnit sInstance = new HeadUnit();

    private Handler mHandler;
    private SdlProxyALM mProxy;
    private boolean mConnected;
    private HMILevel mLevel = HMILevel.HMI_NONE;
    private boolean mFirstRunSent;
    private final List<RPCRequest> mSent = new ArrayList<RPCRequest>();
    private final Map<String, Object> mScreen = new HashMap<String, Object>();
    private List<SoftButton> mSoftButtons = new ArrayList<SoftButton>();
    private final Map<Integer, List<String>> mCommands = new HashMap<Integer, List<String>>();
    private final Set<ButtonName> mSubscribed = EnumSet.noneOf(ButtonName.class);
    private final Map<Integer, List<Choice>> mChoiceSets = new HashMap<Integer, List<Choice>>();
    private final Set<String> mFiles = new HashSet<String>();
    private RPCRequest mInteraction;
    private Runnable mInteractionTimeout;

    public static HeadUnit get() {
        return sInstance;
    }

    // ---- driver hooks ----

    /** Connects the registered proxy; false when there is none or it is already connected. */
    public synchronized boolean connect() {
        if (mProxy == null || mConnected) {
            return false;
        }
        mConnected = true;
        Log.i(TAG, "connected: " + mProxy.getAppName());
        register();
        return true;
    }

    /** The transport drops: the listener gets onProxyClosed. */
    public synchronized boolean disconnect() {
        if (!mConnected) {
            return false;
        }
        final SdlProxyALM proxy = mProxy;
        mConnected = false;
        clearApp();
        Log.i(TAG, "disconnected");
        handler().post(new Runnable() {
            @Override
            public void run() {
                proxy.getListener().onProxyClosed("Transport disconnected", null, SdlDisconnectedReason.TRANSPORT_ERROR);
            }
        });
        return true;
    }

    /** The driver opens the app on the head unit: HMI_FULL, AUDIBLE. */
    public boolean activate() {
        return setHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
    }

    public synchronized boolean setHmiStatus(HMILevel level, AudioStreamingState audio) {
        if (!mConnected) {
            return false;
        }
        mLevel = level;
        boolean firstRun = level == HMILevel.HMI_FULL && !mFirstRunSent;
        if (firstRun) {
            mFirstRunSent = true;
        }
        final OnHMIStatus status = new OnHMIStatus();
        status.setHmiLevel(level);
        status.setAudioStreamingState(audio);
        status.setFirstRun(firstRun);
        final SdlProxyALM proxy = mProxy;
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(proxy)) {
                    proxy.getListener().onOnHMIStatus(status);
                }
            }
        });
        return true;
    }

    /** A hardware button; delivered only when subscribed and the app is in HMI_FULL or HMI_LIMITED. */
    public synchronized boolean pressButton(ButtonName name) {
        if (!mConnected || !mSubscribed.contains(name) || !onScreen(true)) {
            return false;
        }
        postButton(name, null);
        return true;
    }

    /** A soft button of the last Show that had soft buttons; only in HMI_FULL. */
    public synchronized boolean pressSoftButton(int softButtonId) {
        if (!mConnected || !onScreen(false)) {
            return false;
        }
        for (SoftButton button : mSoftButtons) {
            if (button.getSoftButtonID() != null && button.getSoftButtonID() == softButtonId) {
                postButton(ButtonName.CUSTOM_BUTTON, softButtonId);
                return true;
            }
        }
        return false;
    }

    /** Picks an added command from the menu; only in HMI_FULL. */
    public synchronized boolean selectCommand(int cmdId) {
        if (!mConnected || !onScreen(false) || !mCommands.containsKey(cmdId)) {
            return false;
        }
        postCommand(cmdId, TriggerSource.TS_MENU);
        return true;
    }

    /**
     * The driver speaks: during a voice-enabled interaction a choice whose VR commands hold the
     * phrase is picked; otherwise a command whose VR commands hold it. False when nothing matches.
     */
    public synchronized boolean say(String phrase) {
        if (!mConnected || !onScreen(true)) {
            return false;
        }
        if (mInteraction != null && mInteraction.getParameters("interactionMode") != InteractionMode.MANUAL_ONLY) {
            for (Choice choice : interactionChoices()) {
                if (choice.getVrCommands() != null && choice.getVrCommands().contains(phrase)) {
                    answerInteraction(Result.SUCCESS, choice.getChoiceID());
                    return true;
                }
            }
        }
        for (Map.Entry<Integer, List<String>> command : mCommands.entrySet()) {
            if (command.getValue() != null && command.getValue().contains(phrase)) {
                postCommand(command.getKey(), TriggerSource.TS_VR);
                return true;
            }
        }
        return false;
    }

    /** Picks a choice of the running PerformInteraction on the screen. */
    public synchronized boolean choose(int choiceId) {
        if (mInteraction == null || mInteraction.getParameters("interactionMode") == InteractionMode.VR_ONLY) {
            return false;
        }
        for (Choice choice : interactionChoices()) {
            if (choice.getChoiceID() != null && choice.getChoiceID() == choiceId) {
                answerInteraction(Result.SUCCESS, choiceId);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    /** Every request the app sent since its proxy registered, oldest first. */
    public synchronized List<RPCRequest> getSent() {
        return new ArrayList<RPCRequest>(mSent);
    }

    /** The requests with that function name ("Show", "Alert", "PutFile", ...). */
    public synchronized List<RPCRequest> getSent(String functionName) {
        List<RPCRequest> list = new ArrayList<RPCRequest>();
        for (RPCRequest request : mSent) {
            if (request.getFunctionName().equals(functionName)) {
                list.add(request);
            }
        }
        return list;
    }

    /** What the screen shows in a Show field ("mainField1", "mediaTrack", "graphic", ...). */
    public synchronized Object getScreen(String field) {
        return mScreen.get(field);
    }

    public synchronized List<SoftButton> getSoftButtons() {
        return new ArrayList<SoftButton>(mSoftButtons);
    }

    public synchronized boolean hasFile(String sdlFileName) {
        return mFiles.contains(sdlFileName);
    }

    // ---- proxy side ----

    synchronized void attach(SdlProxyALM proxy) {
        detachCurrent();
        mProxy = proxy;
        mSent.clear();
        if ("true".equals(System.getProperty(CONNECT_PROPERTY))) {
            connect();
        }
    }

    synchronized void detach(SdlProxyALM proxy) {
        if (mProxy == proxy) {
            detachCurrent();
        }
    }

    synchronized void reset(SdlProxyALM proxy) {
        if (mProxy == proxy && mConnected) {
            Log.i(TAG, "proxy reset");
            register();
        }
    }

    synchronized DisplayCapabilities getDisplayCapabilities(SdlProxyALM proxy) throws SdlException {
        checkConnected(proxy);
        DisplayCapabilities capabilities = new DisplayCapabilities();
        capabilities.setGraphicSupported(!"false".equals(System.getProperty(GRAPHIC_PROPERTY)));
        return capabilities;
    }

    /**
     * Unlike SDL Core, which answers every request with a response, only PutFile, SendLocation and
     * PerformInteraction get one here. Show, AddCommand, SubscribeButton,
     * CreateInteractionChoiceSet and every other request are only logged and folded into the
     * stored state, so their response callbacks never fire.
     */
    synchronized void receive(SdlProxyALM proxy, RPCRequest request) throws SdlException {
        checkConnected(proxy);
        mSent.add(request);
        Log.d(TAG, "received " + request);
        String function = request.getFunctionName();
        if ("Show".equals(function)) {
            for (String field : new String[]{"mainField1", "mainField2", "mainField3", "mainField4", "statusBar",
                    "mediaClock", "mediaTrack", "graphic", "alignment"}) {
                Object value = request.getParameters(field);
                if (value != null) {
                    mScreen.put(field, value);
                }
            }
            @SuppressWarnings("unchecked")
            List<SoftButton> buttons = (List<SoftButton>) request.getParameters("softButtons");
            if (buttons != null) {
                mSoftButtons = new ArrayList<SoftButton>(buttons);
            }
        } else if ("AddCommand".equals(function)) {
            @SuppressWarnings("unchecked")
            List<String> vr = (List<String>) request.getParameters("vrCommands");
            // A repeated cmdID replaces the earlier voice commands here, whereas SDL Core rejects
            // a duplicate cmdID with INVALID_ID.
            mCommands.put((Integer) request.getParameters("cmdID"), vr);
        } else if ("SubscribeButton".equals(function)) {
            mSubscribed.add((ButtonName) request.getParameters("buttonName"));
        } else if ("CreateInteractionChoiceSet".equals(function)) {
            @SuppressWarnings("unchecked")
            List<Choice> choices = (List<Choice>) request.getParameters("choiceSet");
            mChoiceSets.put((Integer) request.getParameters("interactionChoiceSetID"),
                    choices == null ? new ArrayList<Choice>() : choices);
        } else if (request instanceof PutFile) {
            PutFile putFile = (PutFile) request;
            boolean ok = putFile.getSdlFileName() != null && putFile.getBulkData() != null
                    && putFile.getBulkData().length > 0;
            if (ok) {
                mFiles.add(putFile.getSdlFileName());
            }
            PutFileResponse response = new PutFileResponse();
            response.setResultCode(ok ? Result.SUCCESS : Result.INVALID_DATA);
            response.setCorrelationID(request.getCorrelationID());
            postPutFile(response);
        } else if (request instanceof SendLocation) {
            SendLocation location = (SendLocation) request;
            SendLocationResponse response = new SendLocationResponse();
            response.setResultCode(location.getLongitudeDegrees() != null && location.getLatitudeDegrees() != null
                    ? Result.SUCCESS : Result.INVALID_DATA);
            response.setCorrelationID(request.getCorrelationID());
            postSendLocation(response);
        } else if ("PerformInteraction".equals(function)) {
            startInteraction(request);
        }
    }

    // ---- inner workings ----

    private void startInteraction(RPCRequest request) {
        if (mInteraction != null) {
            answer(request, Result.REJECTED, null);
            return;
        }
        @SuppressWarnings("unchecked")
        List<Integer> ids = (List<Integer>) request.getParameters("interactionChoiceSetIDList");
        for (Integer id : ids) {
            if (!mChoiceSets.containsKey(id)) {
                answer(request, Result.INVALID_ID, null);
                return;
            }
        }
        mInteraction = request;
        Integer timeout = (Integer) request.getParameters("timeout");
        final RPCRequest interaction = request;
        mInteractionTimeout = new Runnable() {
            @Override
            public void run() {
                synchronized (HeadUnit.this) {
                    if (mInteraction == interaction) {
                        answerInteraction(Result.TIMED_OUT, null);
                    }
                }
            }
        };
        handler().postDelayed(mInteractionTimeout, timeout != null ? timeout : DEFAULT_INTERACTION_TIMEOUT_MS);
    }

    private List<Choice> interactionChoices() {
        List<Choice> choices = new ArrayList<Choice>();
        @SuppressWarnings("unchecked")
        List<Integer> ids = (List<Integer>) mInteraction.getParameters("interactionChoiceSetIDList");
        for (Integer id : ids) {
            List<Choice> set = mChoiceSets.get(id);
            if (set != null) {
                choices.addAll(set);
            }
        }
        return choices;
    }

    private void answerInteraction(Result result, Integer choiceId) {
        RPCRequest request = mInteraction;
        mInteraction = null;
        if (mInteractionTimeout != null) {
            handler().removeCallbacks(mInteractionTimeout);
            mInteractionTimeout = null;
        }
        answer(request, result, choiceId);
    }

    private void answer(RPCRequest request, Result result, Integer choiceId) {
        final PerformInteractionResponse response = new PerformInteractionResponse();
        response.setResultCode(result);
        response.setCorrelationID(request.getCorrelationID());
        response.setChoiceID(choiceId);
        final SdlProxyALM proxy = mProxy;
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(proxy)) {
                    proxy.getListener().onPerformInteractionResponse(response);
                }
            }
        });
    }

    private void postPutFile(final PutFileResponse response) {
        final SdlProxyALM proxy = mProxy;
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(proxy)) {
                    proxy.getListener().onPutFileResponse(response);
                }
            }
        });
    }

    private void postSendLocation(final SendLocationResponse response) {
        final SdlProxyALM proxy = mProxy;
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(proxy)) {
                    proxy.getListener().onSendLocationResponse(response);
                }
            }
        });
    }

    private void postButton(ButtonName name, Integer customId) {
        final OnButtonPress press = new OnButtonPress();
        press.setButtonName(name);
        press.setCustomButtonName(customId);
        final SdlProxyALM proxy = mProxy;
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(proxy)) {
                    proxy.getListener().onOnButtonPress(press);
                }
            }
        });
    }

    private void postCommand(int cmdId, TriggerSource source) {
        final OnCommand command = new OnCommand();
        command.setCmdID(cmdId);
        command.setTriggerSource(source);
        final SdlProxyALM proxy = mProxy;
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(proxy)) {
                    proxy.getListener().onOnCommand(command);
                }
            }
        });
    }

    /** A fresh registration: the app's state is dropped and it starts in HMI_NONE. */
    private void register() {
        clearApp();
        setHmiStatus(HMILevel.HMI_NONE, AudioStreamingState.NOT_AUDIBLE);
    }

    private void clearApp() {
        mLevel = HMILevel.HMI_NONE;
        mFirstRunSent = false;
        mScreen.clear();
        mSoftButtons = new ArrayList<SoftButton>();
        mCommands.clear();
        mSubscribed.clear();
        mChoiceSets.clear();
        if (mInteractionTimeout != null) {
            handler().removeCallbacks(mInteractionTimeout);
        }
        mInteraction = null;
        mInteractionTimeout = null;
    }

    private void detachCurrent() {
        if (mProxy != null) {
            clearApp();
        }
        mProxy = null;
        mConnected = false;
    }

    private boolean onScreen(boolean limitedToo) {
        return mLevel == HMILevel.HMI_FULL || (limitedToo && mLevel == HMILevel.HMI_LIMITED);
    }

    private synchronized boolean isCurrent(SdlProxyALM proxy) {
        return mProxy == proxy && mConnected;
    }

    private void checkConnected(SdlProxyALM proxy) throws SdlException {
        if (mProxy != proxy || !mConnected) {
            throw new SdlException("There is no connection to a head unit.");
        }
    }

    private Handler handler() {
        if (mHandler == null || mHandler.getLooper() != Looper.getMainLooper()) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }
}
