/*
 * Inflates a layout of four tiles, looks up each tile's container, icon and name through parallel
 * id arrays, and tags each container with its index. Filling and click handling are left to one
 * SceneCallBack. bindDatas asks it to fill every tile, and a tile click passes it the index read
 * back from the tag together with that tile's views. Without a callback, both do nothing.
 */
package com.belnomex.bevatingting.view.scene;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnomex.bevatingting.R;

/**
 * The row of four scene tiles of the recommendation headers. The tiles' pictures and names come
 * from the {@link SceneCallBack}, which also gets their clicks.
 */
public class SceneView extends LinearLayout implements View.OnClickListener {
    /**
     * The three id arrays are parallel: index i of each names a part of the same tile, so they
     * must keep the same length and order.
     */
    private static final int[] SceneIds = {R.id.llyt_scene1, R.id.llyt_scene2, R.id.llyt_scene3, R.id.llyt_scene4};
    private static final int[] IconIds = {R.id.iv_scene1, R.id.iv_scene2, R.id.iv_scene3, R.id.iv_scene4};
    private static final int[] NameIds = {R.id.tv_scene1, R.id.tv_scene2, R.id.tv_scene3, R.id.tv_scene4};

    private View[] mScenes = new View[SceneIds.length];
    private ImageView[] mIcons = new ImageView[SceneIds.length];
    private TextView[] mNames = new TextView[SceneIds.length];
    private SceneCallBack mSceneCallBack;

    public interface SceneCallBack {
        void bindData(int pos, View v, ImageView ivIcon, TextView tvName);

        void onItemClick(int pos, View v, ImageView ivIcon, TextView tvName);
    }

    public SceneView(Context context) {
        this(context, null);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_scene_block, this, true);
        for (int i = 0; i < SceneIds.length; i++) {
            mScenes[i] = findViewById(SceneIds[i]);
            mIcons[i] = (ImageView) findViewById(IconIds[i]);
            mNames[i] = (TextView) findViewById(NameIds[i]);
            // The index stored here is how onClick finds the tile's icon and name.
            mScenes[i].setTag(R.id.tag_key, i);
            mScenes[i].setOnClickListener(this);
        }
    }

    public void setOnSceneCallback(SceneCallBack callBack) {
        mSceneCallBack = callBack;
    }

    /**
     * Asks the callback to fill every tile.
     */
    public void bindDatas() {
        if (mSceneCallBack == null) {
            return;
        }
        // pos runs from 0 to 3 in layout order.
        for (int i = 0; i < mScenes.length; i++) {
            mSceneCallBack.bindData(i, mScenes[i], mIcons[i], mNames[i]);
        }
    }

    @Override
    public void onClick(View v) {
        if (mSceneCallBack != null) {
            // The tag is the Integer set in the constructor; the third tile gives 2, so mIcons[2]
            // and mNames[2] are its views.
            int pos = (Integer) v.getTag(R.id.tag_key);
            mSceneCallBack.onItemClick(pos, v, mIcons[pos], mNames[pos]);
        }
    }
}
