/*
 * Lets the user set the playback volume from a bottom panel with a seek bar and two shortcut
 * icons. The bar starts at the phone's music stream level, scaled to a percentage. Each progress
 * change is passed to the app audio player's setVolume, and the icons jump straight to 0 or 100.
 */
package com.belnomex.bevatingting.view.popups;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.gy.widget.popup.BaseBottomPopupWindow;

/**手机音量控制面板
 */
public class TtVoiceSetPopupWindow extends BaseBottomPopupWindow implements SeekBar.OnSeekBarChangeListener {

    private SeekBar sbSeeker;

    public TtVoiceSetPopupWindow(Context context) {
        super(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        enableBackgroundDarkWhileShown = true;
    }

    @Override
    protected View initContentView() {
        View rootV = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_voice_set_window, null);
        View vVoice0=rootV.findViewById(R.id.iv_voice0);
        View vVoice100=rootV.findViewById(R.id.iv_voice100);
        sbSeeker= (SeekBar) rootV.findViewById(R.id.sb_progress);
        sbSeeker.setOnSeekBarChangeListener(this);
        AudioManager audioManager = (AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE);
        int vol=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Scales the stream level to a percentage. For example, level 7 out of a maximum of 15
        // gives 7*100/15 = 46.67, which is truncated to 46.
        vol=(int)(vol*100f/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sbSeeker.setProgress(vol);
        vVoice0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTApplication.getAudioPlayer().setVolume(0);
                // The volume is set directly, and then the bar is moved. If the value differs,
                // SeekBar reports the change to onProgressChanged, which sets the same volume
                // again.
                sbSeeker.setProgress(0);
            }
        });
        vVoice100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTApplication.getAudioPlayer().setVolume(100);
                sbSeeker.setProgress(100);
            }
        });
        rootV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The empty handler makes the panel clickable, so taps inside it are consumed and never
        // reach the root handler that dismisses the window.
        rootV.findViewById(R.id.rlyt_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return rootV;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so changes made by code and changes made by the user both set the
        // player volume.
        BTApplication.getAudioPlayer().setVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
