/*
 * Shows an error screen with an optional icon, a description and up to two buttons, and passes
 * button taps to a DefaultNetErrorFragCallback. setContent stores the values in fields, and
 * initContent applies them only once the views exist. initContent runs from both setContent and
 * initViews, so content can be set before or after the view is built. Building the view also logs
 * the "bb3_net_unavailable" analytics event.
 */
package com.belnomex.bevatingting.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;

public class DefaultErrorFrag extends BaseTtFrag implements View.OnClickListener {
    @ViewInject(R.id.iv_icon)
    private ImageView mIvIcon;
    @ViewInject(R.id.tv_btn1)
    private TextView mTvBtn1;
    @ViewInject(R.id.tv_btn2)
    private TextView mTvBtn2;
    @ViewInject(R.id.tv_desc)
    private TextView mTvDesc;
    /**
     * Zero or below hides the icon.
     */
    private int imgId;
    private String descriptionStr;
    private String btn1Str;
    private String btn2Str;
    /**
     * Null until setCallback is called; taps are ignored while it is null.
     */
    private DefaultNetErrorFragCallback callback;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_default_error, container, false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        mTvBtn1.setOnClickListener(this);
        mTvBtn2.setOnClickListener(this);
        initContent();
        Analytics.onEvent(mActivity, "bb3_net_unavailable");
    }

    public void setContent(int iconImgId, String description, String btn1, String btn2) {
        imgId = iconImgId;
        descriptionStr = description;
        btn1Str = btn1;
        btn2Str = btn2;
        // Applies the values at once if the views exist; otherwise initViews applies the stored
        // values later.
        initContent();
    }

    private void initContent() {
        // A null mIvIcon means the views are not injected yet. Only mIvIcon is checked, so the
        // other three views are used on the basis that they are set together with it.
        if (mIvIcon != null) {
            if (imgId <= 0) {
                mIvIcon.setVisibility(View.GONE);
            } else {
                mIvIcon.setVisibility(View.VISIBLE);
                mIvIcon.setImageResource(imgId);
            }
            // A null or empty string hides its view instead of showing it blank.
            if (TextUtils.isEmpty(descriptionStr)) {
                mTvDesc.setVisibility(View.GONE);
            } else {
                mTvDesc.setVisibility(View.VISIBLE);
                mTvDesc.setText(descriptionStr);
            }

            if (TextUtils.isEmpty(btn1Str)) {
                mTvBtn1.setVisibility(View.GONE);
            } else {
                mTvBtn1.setVisibility(View.VISIBLE);
                mTvBtn1.setText(btn1Str);
            }

            if (TextUtils.isEmpty(btn2Str)) {
                mTvBtn2.setVisibility(View.GONE);
            } else {
                mTvBtn2.setVisibility(View.VISIBLE);
                mTvBtn2.setText(btn2Str);
            }
        }
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, so each button calls its own callback method.
        switch (v.getId()) {
            case R.id.tv_btn1:
                if (callback != null) {
                    callback.onButton1Click();
                }
                break;
            case R.id.tv_btn2:
                if (callback != null) {
                    callback.onButton2Click();
                }
                break;
        }
    }

    public void setCallback(DefaultNetErrorFragCallback callback) {
        this.callback = callback;
    }

    public interface DefaultNetErrorFragCallback {
        public void onButton1Click();

        public void onButton2Click();
    }
}
