/*
 * Reports a bitmap loaded from a URI, or the error object on failure.
 */
package com.gy.utils.img;

import android.graphics.Bitmap;

public interface OnImageloadListener {

    void onImageLoadSuccess(String uri, Bitmap bitmap);

    void onImageLoadError(String uri, Object error);
}
