/*
 * Lets the caller load each banner image, handle item clicks and set the indicator's bottom
 * margin.
 */
package com.gy.widget.viewpager.banner;

import android.widget.ImageView;

public interface BannerCallback {

    void onItemClick(ImageView ivItem, int position);

    void displayImage(ImageView ivItem, int position);

    int getIndicatorBottomMargin();
}
