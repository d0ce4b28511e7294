/*
 * Stand-in for Umeng share (com.umeng.socialize.UMShareListener), which no registry serves.
 * Result of a ShareAction, called on the main thread.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
