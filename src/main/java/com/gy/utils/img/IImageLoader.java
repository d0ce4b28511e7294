/*
 * Declares image loading: fetching a bitmap for a listener, or showing a URL or resource in an
 * ImageView with an optional default image, target size or rounded shape, plus clearing the memory
 * cache.
 */
package com.gy.utils.img;

import android.content.Context;
import android.widget.ImageView;

public interface IImageLoader {

    void loadImage(Context context, String url, OnImageloadListener listener);

    void displayImage(String url, ImageView imageView, int defaultResId);

    void displayImage(String url, ImageView imageView, int width, int height);

    void displayImage(int resId, ImageView imageView);

    void displayImage(String url, ImageView imageView);

    void displayImageWithNoneDefaultImg(String url, ImageView imageView);

    void displayRoundImage(String url, ImageView imageView);

    void displayRoundRectImage(String url, ImageView imageView);

    void clearMemCache();
}
