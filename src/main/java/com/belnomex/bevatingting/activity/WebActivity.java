/*
 * Hosts a WebView for a URL passed in the launch intent, under a title bar with back, close and
 * share buttons. startSelf packs title, url and picUrl into extras, and initViews reads them back
 * before initWebView loads url, so that order matters. The WebViewClient keeps navigation inside
 * the view except for QQ and WeChat schemes, and shows the progress bar while a page loads. On
 * each page start it posts a delayed message so the Handler can show the close button only when
 * there is history to return to. Back walks that history first, close finishes at once, and share
 * opens a bottom popup that reports events to analytics for the shop URL only.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.belnomex.share.ui.ShareBottomPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;

public class WebActivity extends BaseTtActivity implements View.OnClickListener {
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.iv_title_right_btn)
    private ImageView mIvShare;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.tv_title_left_btn)
    private TextView mTvClose;
    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.rlyt_title_left_text_btn)
    private View mVClose;
    @ViewInject(R.id.rlyt_title_right_btn)
    private View mVShare;
    @ViewInject(R.id.include_title)
    private View mVTitle;
    @ViewInject(R.id.wv_web)
    private WebView mWebView;
    @ViewInject(R.id.pb_progress)
    private ProgressBar mProgressBar;

    private String title;
    /**
     * Holds the start address only and is never updated by in-page navigation, so the share
     * listener's shop check is against where the page began, not where it is now.
     */
    private String url;
    private String picUrl;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // QQ and WeChat schemes are handed to the external apps
            if (url.startsWith("mqqwpa://") || url.startsWith("weixin://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri contentUri = Uri.parse(url);
                intent.setData(contentUri);
                startActivity(intent);
            } else {
                // Other links load in this same view; returning true tells the WebView the app
                // handled the URL, so it does not also load it itself.
                mWebView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Paired with onPageStarted, so the bar is visible only between a page's start and
            // finish.
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
            // After 500 ms the Handler asks canGoBack: on the first page it finds no history and
            // hides close, and after one followed link it finds an entry and shows close.
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_CLOSE_BTN_VISIBILITY, 500);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The WebView's own error description is appended to the toast text.
            TipToast.makeText(getBaseContext(), "网页错误:" + description, Toast.LENGTH_SHORT).show();
        }
    };

    private final int MSG_CHECK_CLOSE_BTN_VISIBILITY = 1;
    /**
     * Created without a Looper argument, it binds to the constructing thread, the main thread for
     * activity fields, so handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_CLOSE_BTN_VISIBILITY:
                    if (mWebView.canGoBack()) {
                        mVClose.setVisibility(View.VISIBLE);
                    } else {
                        mVClose.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };
    private ShareBottomPopupWindow.OnShareListener onShareListener = new ShareBottomPopupWindow.OnShareListener() {

        @Override
        public void onShare(String platformName) {
            if (url.equals(TTConstants.BevaShopUrl)) {
                Analytics.onEvent(WebActivity.this, "bb3_mine_marketShare", new String[]{"name"}, new String[]{platformName});
            }
        }

        @Override
        public void onResult(String platformName, String result) {
            if (url.equals(TTConstants.BevaShopUrl)) {
                // Result and platform are joined with a dash, e.g. result "ok" on platform "QQ"
                // gives "ok-QQ".
                Analytics.onEvent(WebActivity.this, "bb3_mine_marketShare", new String[]{"result"}, new String[]{result+"-"+platformName});
            }
        }
    };

    public static void startSelf(Context context, String title, String url, String picUrl) {

        // TextUtils.isEmpty covers both null and "", so either gets the default title.
        title = TextUtils.isEmpty(title) ? "贝瓦推荐" : title;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("picUrl", picUrl);
        context.startActivity(intent);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
        setContentView(R.layout.activity_web);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mVTitle.setBackgroundColor(TTConstants.getColor(this, R.color.theme_color));

        mIvBack.setImageResource(R.mipmap.img_default_back);
        mIvShare.setImageResource(R.mipmap.img_web_title_share);
        mTvClose.setText("关闭");
        // Clears the text button's padding.
        mTvClose.setPadding(0, 0, 0, 0);

        mVBack.setOnClickListener(this);
        mVClose.setOnClickListener(this);
        mVShare.setOnClickListener(this);

        mVBack.setVisibility(View.VISIBLE);
        mVShare.setVisibility(View.VISIBLE);

        // Missing extras come back as null.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        picUrl = getIntent().getStringExtra("picUrl");

        mTvTitle.setText(title);

        initWebView();
    }

    private void initWebView() {
        mWebView.setWebViewClient(webViewClient);
        // JavaScript and DOM storage are enabled for pages that use scripts and localStorage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Downloads are not handled in-page; see WebViewDownloadListener.
        mWebView.setDownloadListener(new WebViewDownloadListener());
        mWebView.loadUrl(url);
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return null;
    }

    private void back() {
        // Steps back through page history first and closes the screen only when none is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlyt_title_left_img_btn:
                Analytics.onEvent(this, "bb3_web_btns", new String[]{"name"}, new String[]{"back"});
                back();
                break;
            case R.id.rlyt_title_left_text_btn:
                Analytics.onEvent(this, "bb3_web_btns", new String[]{"name"}, new String[]{"close"});
                finish();
                break;
            case R.id.rlyt_title_right_btn:
                // Shares the start url and title with picUrl as the image; the listener receives
                // platform callbacks.
                new ShareBottomPopupWindow(this).setOnShareListener(onShareListener).setShareContent(url, title, "", picUrl).show();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Reloading on every pause triggers onPageStarted again, which re-shows the progress bar
        // and re-posts the close-button check.
        mWebView.reload();
        super.onPause();
    }

    /**
     * Hands each download URL to an ACTION_VIEW intent so another app deals with it; user agent,
     * disposition, MIME type and length are ignored.
     */
    class WebViewDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri path = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, path);
            startActivity(intent);
        }
    }
}
