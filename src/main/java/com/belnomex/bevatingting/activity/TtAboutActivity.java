/*
 * Shows a fixed about screen with a translucent status bar and a title bar whose left image area
 * closes it. setContent installs the layout, and initViews fills in the title and wires clicks on
 * the fields bound by @ViewInject, all to this activity's onClick, which tells them apart by view
 * id.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;

public class TtAboutActivity extends BaseTtActivity implements View.OnClickListener {
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.tv_qq_addr)
    private TextView mTvQQAddr;
    @ViewInject(R.id.tv_wx_addr)
    private TextView mTvWXAddr;
    @ViewInject(R.id.tv_sina_addr)
    private TextView mTvSinaAddr;
    @ViewInject(R.id.tv_official_addr)
    private TextView mTvOfficialAddr;

    /**
     * No extras are passed, so every launch shows the same content.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, TtAboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
        setContentView(R.layout.activity_tt_about);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The title is a literal string rather than a string resource.
        mTvTitle.setText("关于贝瓦");
        mIvBack.setImageResource(R.mipmap.img_default_back);
        // The back area is made visible here explicitly before it gets its click listener.
        mVBack.setVisibility(View.VISIBLE);
        // This and the four address views share one listener, so every new clickable view needs a
        // matching case in onClick.
        mVBack.setOnClickListener(this);
        mTvQQAddr.setOnClickListener(this);
        mTvWXAddr.setOnClickListener(this);
        mTvSinaAddr.setOnClickListener(this);
        mTvOfficialAddr.setOnClickListener(this);
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlyt_title_left_img_btn:
                // Finishing returns to whatever screen launched this one.
                finish();
                break;
        }
    }
}
