/*
 * Keeps one SmartDeviceLink proxy for the life of the service. onCreate builds the proxy with the
 * service as its listener, onDestroy disposes it, and resetProxy either re-registers it or
 * rebuilds it. mSdlProxy is null whenever building failed or the proxy was disposed, and the
 * private sender checks it, returning false instead of sending. Both public sendFileToSdl
 * overloads open a stream (an asset or a raw resource) and pass it to the private sender. That
 * sender reads the stream whole into memory and wraps it in a PutFile request tagged with the
 * caller's correlation id.
 */
package com.belnomex.fute;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;

import com.gy.utils.log.LogUtils;
import com.smartdevicelink.exception.SdlException;
import com.smartdevicelink.proxy.SdlProxyALM;
import com.smartdevicelink.proxy.interfaces.IProxyListenerALM;
import com.smartdevicelink.proxy.rpc.PutFile;
import com.smartdevicelink.proxy.rpc.enums.FileType;
import com.smartdevicelink.proxy.rpc.enums.Language;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The service that holds the connection to the car's head unit: it creates the proxy with itself
 * as listener when created, and disposes it when destroyed.
 */
public abstract class BaseAppLinkService extends Service implements IProxyListenerALM {
    private static final String TAG = "BaseAppLinkService";
    private static final String APP_NAME = "贝瓦宝宝";
    private static final String APP_ID = "bevatingting";

    protected SdlProxyALM mSdlProxy;

    @Override
    public void onCreate() {
        super.onCreate();
        startProxy();
    }

    @Override
    public void onDestroy() {
        disposeProxy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service can only be started, not bound.
        return null;
    }

    private void startProxy() {
        try {
            // Passing this registers the service as the IProxyListenerALM, so proxy events arrive
            // through the subclass's listener methods; both language arguments are Simplified
            // Chinese.
            mSdlProxy = new SdlProxyALM(this, APP_NAME, true, Language.ZH_CN, Language.ZH_CN, APP_ID);
        } catch (SdlException e) {
            LogUtils.e(TAG, "start proxy failed: " + e.getMessage());
            // Left null so the senders return false and resetProxy tries to build the proxy again.
            mSdlProxy = null;
        }
    }

    private void disposeProxy() {
        if (mSdlProxy != null) {
            try {
                mSdlProxy.dispose();
            } catch (SdlException e) {
                LogUtils.e(TAG, "dispose proxy failed: " + e.getMessage());
            }
            // Cleared even when dispose threw, so the next startProxy builds a fresh proxy.
            mSdlProxy = null;
        }
    }

    /**
     * Registers the app with the head unit again, or creates the proxy when there is none.
     */
    public void resetProxy() {
        if (mSdlProxy == null) {
            startProxy();
            return;
        }
        try {
            mSdlProxy.resetProxy();
        } catch (SdlException e) {
            LogUtils.e(TAG, "reset proxy failed: " + e.getMessage());
            // A failed reset falls back to a full rebuild: dispose the old proxy, then construct a
            // new one.
            disposeProxy();
            startProxy();
        }
    }

    /**
     * Sends a file of the app's assets to the head unit; the PutFile response carries correlationId.
     */
    public boolean sendFileToSdl(AssetManager assetManager, String assetPath, int correlationId, String sdlFileName) {
        try {
            return sendFileToSdl(assetManager.open(assetPath), correlationId, sdlFileName);
        } catch (IOException e) {
            LogUtils.e(TAG, "asset not sent: " + assetPath + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends an image resource (drawable or mipmap) to the head unit.
     */
    public boolean sendFileToSdl(int resId, int correlationId, String sdlFileName) {
        return sendFileToSdl(getResources().openRawResource(resId), correlationId, sdlFileName);
    }

    private boolean sendFileToSdl(InputStream in, int correlationId, String sdlFileName) {
        if (mSdlProxy == null) {
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1; the whole file is held in memory,
            // because PutFile carries it as one bulk-data block.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            PutFile putFile = new PutFile();
            putFile.setSdlFileName(sdlFileName);
            // The type comes from the name alone: "icon.PNG" gives GRAPHIC_PNG, and anything else,
            // "icon.gif" included, is sent as GRAPHIC_JPEG.
            putFile.setFileType(sdlFileName.toLowerCase().endsWith(".png") ? FileType.GRAPHIC_PNG : FileType.GRAPHIC_JPEG);
            putFile.setPersistentFile(false);
            putFile.setBulkData(out.toByteArray());
            // The id lets the listener match the PutFile response to this request.
            putFile.setCorrelationID(correlationId);
            mSdlProxy.sendRPCRequest(putFile);
            // True means only that the request was handed to the proxy, not that the head unit
            // accepted it.
            return true;
        } catch (IOException | SdlException e) {
            LogUtils.e(TAG, "file not sent: " + sdlFileName + " " + e.getMessage());
            return false;
        }
    }
}
