/*
 * An AsyncTask with no parameters, Integer progress and no result; its background step does
 * nothing.
 */
package com.gy.utils.recorder;

import android.os.AsyncTask;

/**
 * 录制任务
 */
public class VideoRecordTask extends AsyncTask<Void, Integer, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

}
