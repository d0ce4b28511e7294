/*
 * Shows a loading animation with an optional caption. initViews builds a small HTML page with a
 * centered GIF from the app assets and loads it into a WebView. setLoadingText stores the caption
 * and shows it at once if the TextView exists; otherwise initViews applies it.
 */
package com.belnomex.bevatingting.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;


public class DefaultLoadingFrag extends BaseTtFrag {
    @ViewInject(R.id.wv_web)
    private WebView mWvWeb;
    @ViewInject(R.id.tv_desc)
    private TextView mTvDesc;
    private String descText;

    private final String GifPath = "file:///android_asset/gif/default_loading.gif";

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_default_loading, container, false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("<html>");
        // The GIF is drawn 60 wide and 20 high, centered in the page.
        strBuilder.append("<center><img src=\"").append(GifPath).append("\"")
                .append(" width=").append(60)
                .append(" height=").append(20)
                .append("/></center>");
        strBuilder.append("</html>");

        mWvWeb.loadDataWithBaseURL(null, strBuilder.toString(), "text/html", "utf-8", null);

        // An empty caption leaves the layout's own text in place.
        if (!TextUtils.isEmpty(descText)) {
            mTvDesc.setText(descText);
        }
    }

    public void setLoadingText(String text) {
        descText = text;
        if (!TextUtils.isEmpty(descText) && mTvDesc != null) {
            mTvDesc.setText(descText);
        }
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return null;
    }
}
