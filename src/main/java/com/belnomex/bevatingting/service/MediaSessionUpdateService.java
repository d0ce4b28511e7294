/*
 * Passes playback state carried in start intents to a MediaSessionWrapper, so each startService
 * call with a track, a play flag and a position updates the media session. The wrapper is created
 * on the first start and kept for the life of the service, and binding returns no interface.
 */
package com.belnomex.bevatingting.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.belnomex.bevatingting.audioplayer.MediaSessionWrapper;
import com.belnomex.bevatingting.beans.media.Track;
import com.gy.utils.log.LogUtils;

public class MediaSessionUpdateService extends Service {

    private MediaSessionWrapper mediaSessionWrapper;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(mediaSessionWrapper == null) {
            mediaSessionWrapper = new MediaSessionWrapper();
        }
        // A sticky restart after the process was killed brings a null intent, with nothing to pass.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Missing extras default to a null track and 0 for isPlaying and currentTime, and those
        // defaults are still passed on to the wrapper.
        Track track = intent.getParcelableExtra("track");
        int isPlaying = intent.getIntExtra("isPlaying", 0);
        int currentTime = intent.getIntExtra("currentTime", 0);
        mediaSessionWrapper.updateControllClientData(track, isPlaying, currentTime);
        LogUtils.d("yue.gan", "update : " + (track == null ? null : track.name));
        return super.onStartCommand(intent, flags, startId);
    }
}
