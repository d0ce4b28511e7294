/*
 * Connects the shared audio player to system media controls. The constructor enables
 * MediaButtonReceiver, then registers either a media session (Lollipop and above) or, on older
 * versions, the receiver plus a RemoteControlClient, so that hardware and lock-screen buttons
 * reach the player. updateControllClientData then pushes play state, position, title, artist,
 * duration and artwork to whichever of the two was set up. Artwork for a track is fetched
 * asynchronously and kept in mBmpCover by track id, and each finished fetch triggers another
 * update.
 */
package com.belnomex.bevatingting.audioplayer;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.constants.AppConstants;
import com.gy.utils.img.OnImageloadListener;

/**
 * Media操作类，主要用于实现通知栏中的Media播放按钮控制。
 */
public class MediaSessionWrapper {
	

    /**
     * Only set below Lollipop on Ice Cream Sandwich or later; updateControllClientData uses it
     * under the same version checks.
     */
    private RemoteControlClient remoteControlClient;
    /**
     * Only set on Lollipop and above, where updateControllClientData uses it instead of the remote
     * control client.
     */
    private MediaSessionCompat mediaSessionCompat;
    /**
     * The transport actions every playback state advertises: the five keys handled in
     * mediaSessionCallback.
     */
    private static final long PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

	/**
	 * Field initializers run before this body, so mediaSessionCallback is already assigned when
	 * registration passes it to setCallback.
	 */
	public MediaSessionWrapper(){
		registerMediaControll();
	}

    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        // Every ACTION_DOWN is reported as handled, including keys without a case, so those are
        // consumed. Other events such as ACTION_UP, and intents without a key event, go to the
        // base callback.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            boolean result =  false;
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        BTApplication.getAudioPlayer().playOrPause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        BTApplication.getAudioPlayer().play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        BTApplication.getAudioPlayer().pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        BTApplication.getAudioPlayer().next();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        BTApplication.getAudioPlayer().prev();
                        break;
                    default:
                        break;
                }
                result = true;
            } else {
                result = super.onMediaButtonEvent(mediaButtonEvent);
            }
            return result;
        }
    };

    private void registerMediaControll(){
		Application application = BTApplication.getApplication();
		ComponentName componentName = new ComponentName(AppConstants.getPackageName(application), MediaButtonReceiver.class.getName());
		application.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			registerMediaControllLowerSdk();
		} else {
			mediaSessionCompat = new MediaSessionCompat(application, "dev.user");
			mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			// At this point the state carries only the action set; a state and position are added
			// by the first updateControllClientData call.
			PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder().setActions(
					PLAYBACK_ACTIONS).build();
			mediaSessionCompat.setPlaybackState(playbackStateCompat);
			mediaSessionCompat.setCallback(mediaSessionCallback);
			if (!mediaSessionCompat.isActive()) {
				mediaSessionCompat.setActive(true);
			}
		}
	}

	private void registerMediaControllLowerSdk() {
        // Repeats the caller's version check. The receiver is registered with AudioManager on all
        // older versions, but the RemoteControlClient needs Ice Cream Sandwich; below that, only
        // buttons are wired up and updates do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			AudioManager audioManager = (AudioManager) BTApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
			ComponentName eventReceiver = new ComponentName(BTApplication.getApplication(), MediaButtonReceiver.class);
			Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
			i.setComponent(eventReceiver);
			// Button intents reach MediaButtonReceiver through this broadcast PendingIntent, and
			// the RemoteControlClient is built on it.
			PendingIntent mediaIntent = PendingIntent.getBroadcast(BTApplication.getApplication(), 0, i, 0);
			audioManager.registerMediaButtonEventReceiver(eventReceiver);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				remoteControlClient = new RemoteControlClient(mediaIntent);
				remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
						| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
						| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
						| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
						| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
				audioManager.registerRemoteControlClient(remoteControlClient);
			}
		}

    }
	
	@SuppressWarnings("deprecation")
	public void updateControllClientData(PlayerList playerList, MediaStatus mediaStatus){
		updateControllClientData(playerList.getCurrentTrack(), mediaStatus.isPlaying, mediaStatus.currentTime);
	} 


    /**
     * Does nothing for a null track. A playing value of 0 means paused and any other value means
     * playing. Empty names or singers fall back to fixed default strings. A duration that does not
     * parse, such as null or "3:15", is left out, while "215000" is stored as 215000.
     */
    public void updateControllClientData(final Track track, int playing, int currentTime){
        if(track != null){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    remoteControlClient.setPlaybackState(playing == 0 ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING);
                    // Passing true starts from empty metadata, so fields from the previous track
                    // are not kept.
                    RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, TextUtils.isEmpty(track.name) ? "贝瓦儿歌" : track.name);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, TextUtils.isEmpty(track.singer) ? "贝瓦网" : track.singer);
                    // mBmpCover is only filled by the image load in the Lollipop branch, so on
                    // these versions this path shows mBitmap.
                    if (mBmpCover != null && !TextUtils.isEmpty(mBmpCover.bmpTrackId) && mBmpCover.bmpTrackId.equals(track.id)) {
                        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mBmpCover.bmpCover);
                    } else {
                        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mBitmap);
                    }
                    try {
                        long duration = Long.parseLong(track.duration);
                        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
                    } catch (Exception e) {
                    }
                    editor.apply();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(PLAYBACK_ACTIONS);
                // Position is the given currentTime at normal speed 1.0.
                builder.setState(playing == 0 ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING,
                        currentTime, 1.0f);
                mediaSessionCompat.setPlaybackState(builder.build());
                MediaMetadataCompat.Builder mbuilder = new MediaMetadataCompat.Builder();
                mbuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, TextUtils.isEmpty(track.name) ? "贝瓦儿歌" : track.name);
                mbuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, TextUtils.isEmpty(track.singer) ? "贝瓦网" : track.singer);
                mbuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mBitmap);
                if (mBmpCover != null && !TextUtils.isEmpty(mBmpCover.bmpTrackId) && mBmpCover.bmpTrackId.equals(track.id) && mBmpCover.bmpCover != null) {
                    mbuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mBmpCover.bmpCover);
                } else {
                    mbuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mBitmap);
                    // Each update that misses the cache starts a new load. For example, with a
                    // cover cached for track "a" while "b" plays, the default art is shown and b's
                    // picUrl is requested.
                    if (!TextUtils.isEmpty(track.picUrl)) {
                        BTApplication.getImageLoader().loadImage(BTApplication.getApplication(), track.picUrl, new OnImageloadListener() {

                            @Override
                            public void onImageLoadSuccess(String url, Bitmap bitmap) {
                                if (mBmpCover == null) {
                                    mBmpCover = new BmpCover();
                                }
                                mBmpCover.bmpTrackId = track.id;
                                mBmpCover.bmpCover = bitmap;
                                // Refreshes from the player's current list and status rather than
                                // the captured track. If playback moved on during the load, the
                                // new track is shown and, since its id does not match, it gets its
                                // own load.
                                updateControllClientData(BTApplication.getAudioPlayer().getPlayerList(), BTApplication.getAudioPlayer().getPlayerStatus());
                            }

                            // A failed load keeps the default artwork, and the next update tries
                            // again.
                            @Override
                            public void onImageLoadError(String url, Object extra) {

                            }
                        });
                    }
                }
                try {
                    long duration = Long.parseLong(track.duration);
                    mbuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                } catch (Exception e) {
                }
                try {
                    // Exceptions from building or setting metadata are discarded, so the playback
                    // state already set stays in effect.
                    mediaSessionCompat.setMetadata(mbuilder.build());
                } catch (Exception e) {
                }
            }
        }
    }


	/**
	 * Decoded once per wrapper and used whenever no matching cover is cached.
	 */
	private Bitmap mBitmap = BitmapFactory.decodeResource(BTApplication.getApplication().getResources(), R.mipmap.img_default_media_session);
	private BmpCover mBmpCover;
	/**
	 * One cached cover, tagged with the id of the track it was loaded for; each successful load
	 * overwrites both fields.
	 */
	private class BmpCover{
		String bmpTrackId;
		Bitmap bmpCover;
	}
}
