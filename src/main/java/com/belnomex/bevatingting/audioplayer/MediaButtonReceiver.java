/*
 * Receives media button broadcasts and maps the pressed key to play/pause, play, pause, next or
 * previous on the shared audio player. Only ACTION_DOWN events act, so a press, which also sends
 * an ACTION_UP, triggers its command once. Intents without a key event, and other keys, are
 * ignored.
 */
package com.belnomex.bevatingting.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.belnomex.bevatingting.application.BTApplication;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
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
            }

        }
	}

}
