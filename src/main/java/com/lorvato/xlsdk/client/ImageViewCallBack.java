package com.lorvato.xlsdk.client;

/**
 * Shows or clears the picture of a "play_img" reply item, on the main thread.
 */
public interface ImageViewCallBack {

    void showImage(String imageUrl);

    void clearImage();
}
