/*
 * Lets an implementer receive key-down events with their key code and event.
 */
package com.gy.appbase.activity;

import android.view.KeyEvent;

public interface OnKeyDownCallback {
    boolean onKeyDownListener(int keyCode, KeyEvent event);
}
