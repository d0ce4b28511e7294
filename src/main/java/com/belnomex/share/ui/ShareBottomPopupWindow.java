/*
 * Shows a bottom popup with five share buttons and turns a tap into either a share through the
 * Umeng ShareAction or a clipboard copy of the URL. setShareContent stores the content, show
 * places the popup at the bottom of the activity's content view and dims the window, and onClick
 * hands the tapped button's label to share, which picks the SHARE_MEDIA platform from that label.
 * The outcome returns through umShareListener, which maps the platform back to the same label and
 * passes it with a status text to the optional OnShareListener. share matches the exact label
 * strings set in initContentView, so both sets of strings must stay identical.
 */
package com.belnomex.share.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.share.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * 底部通用弹窗,可根据情况添加更多行共用布局
 */
public class ShareBottomPopupWindow extends SocialShareBase implements View.OnClickListener {

    /**
     * Used both as the share target URL and as the text put on the clipboard by the copy branch;
     * when empty, the share carries no target URL.
     */
    private String url;
    private String title;
    private String descript;
    /**
     * When empty, share falls back to the bundled default share icon.
     */
    private String picUrl;
    /**
     * 分享回调
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // Maps the platform back to the same label its button shows; any platform other than
            // the four named ones gets the copy label, so listeners receive the same strings from
            // onShare and onResult.
            String result = "";
            if(SHARE_MEDIA.WEIXIN == share_media){
                result = "微信好友";
            }else if(SHARE_MEDIA.WEIXIN_CIRCLE == share_media){
                result = "朋友圈";
            }else if(SHARE_MEDIA.SINA == share_media){
                result = "新浪微博";
            }else if(SHARE_MEDIA.QZONE == share_media){
                result = "QQ空间";
            }else{
                result = "复制";
            }
            // The listener is optional, but the toast appears whether or not one is set.
            if(onShareListener != null) onShareListener.onResult(result, "分享成功");
            Toast.makeText(mContext.get(),"分享成功",Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // Same platform-to-label mapping as onResult, reported with the failure text.
            String result = "";
            if(SHARE_MEDIA.WEIXIN == share_media){
                result = "微信好友";
            }else if(SHARE_MEDIA.WEIXIN_CIRCLE == share_media){
                result = "朋友圈";
            }else if(SHARE_MEDIA.SINA == share_media){
                result = "新浪微博";
            }else if(SHARE_MEDIA.QZONE == share_media){
                result = "QQ空间";
            }else{
                result = "复制";
            }
            if(onShareListener != null) onShareListener.onResult(result, "分享失败");
            Toast.makeText(mContext.get(),"分享失败",Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            // Same mapping again, reported with the cancel text.
            String result = "";
            if(SHARE_MEDIA.WEIXIN == share_media){
                result = "微信好友";
            }else if(SHARE_MEDIA.WEIXIN_CIRCLE == share_media){
                result = "朋友圈";
            }else if(SHARE_MEDIA.SINA == share_media){
                result = "新浪微博";
            }else if(SHARE_MEDIA.QZONE == share_media){
                result = "QQ空间";
            }else{
                result = "复制";
            }
            if(onShareListener != null) onShareListener.onResult(result, "分享取消");
            Toast.makeText(mContext.get(),"分享取消",Toast.LENGTH_LONG).show();
        }
    };
    /**
     * May stay null; every call through it is guarded.
     */
    private OnShareListener onShareListener;

    /**
     * onShare fires as soon as a button is chosen, before any share starts; onResult fires later
     * with the same label and a status text once the share finishes, fails or is cancelled.
     */
    public interface OnShareListener{
        void onShare(String result);
        void onResult(String result,String text);
    }

    /**
     * Undoes the dimming applied in show by restoring full window alpha.
     */
    private PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            WindowManager.LayoutParams lp = ((Activity) mContext.get()).getWindow().getAttributes();
            lp.alpha = 1.0f;
            ((Activity) mContext.get()).getWindow().setAttributes(lp);

            // Clears itself after one use; show installs it again each time the popup opens.
            setOnDismissListener(null);
        }
    };

    /**
     * Full width and content height, so the popup spans the screen bottom when show anchors it
     * there.
     */
    public ShareBottomPopupWindow(Activity activity){
        super(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns this so it can be chained with setOnShareListener and show; it must run before a
     * button is tapped, because share reads these fields at tap time.
     */
    public ShareBottomPopupWindow setShareContent(String url, String title, String descript, String picUrl){
        this.url = url;
        this.title = title;
        this.descript = descript;
        this.picUrl = picUrl;
        return this;
    }

    @Override
    protected View initContentView() {
        // All five included items expose the same child ids, so each button's icon and label are
        // looked up inside its own include.
        View rootV = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_share_bottom, null);
        View mVShareBtn0 = rootV.findViewById(R.id.include_item_0);
        View mVShareBtn1 = rootV.findViewById(R.id.include_item_1);
        View mVShareBtn2 = rootV.findViewById(R.id.include_item_2);
        View mVShareBtn3 = rootV.findViewById(R.id.include_item_3);
        View mVShareBtn4 = rootV.findViewById(R.id.include_item_4);

        ((ImageView)(mVShareBtn0.findViewById(R.id.iv_item_icon))).setImageResource(R.mipmap.icon_share_weixinhaoyou);
        ((ImageView)(mVShareBtn1.findViewById(R.id.iv_item_icon))).setImageResource(R.mipmap.icon_share_pengyouquan);
        ((ImageView)(mVShareBtn2.findViewById(R.id.iv_item_icon))).setImageResource(R.mipmap.icon_share_weibo);
        ((ImageView)(mVShareBtn3.findViewById(R.id.iv_item_icon))).setImageResource(R.mipmap.icon_share_qzone);
        ((ImageView)(mVShareBtn4.findViewById(R.id.iv_item_icon))).setImageResource(R.mipmap.icon_share_link);

        ((TextView)(mVShareBtn0.findViewById(R.id.tv_item_name))).setText("微信好友");
        ((TextView)(mVShareBtn1.findViewById(R.id.tv_item_name))).setText("朋友圈");
        ((TextView)(mVShareBtn2.findViewById(R.id.tv_item_name))).setText("新浪微博");
        ((TextView)(mVShareBtn3.findViewById(R.id.tv_item_name))).setText("QQ空间");
        ((TextView)(mVShareBtn4.findViewById(R.id.tv_item_name))).setText("复制链接");

        //设置监听
        mVShareBtn0.setOnClickListener(this);
        mVShareBtn1.setOnClickListener(this);
        mVShareBtn2.setOnClickListener(this);
        mVShareBtn3.setOnClickListener(this);
        mVShareBtn4.setOnClickListener(this);

        //关闭
        rootV.findViewById(R.id.llyt_share_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //点击其他地方取消
        rootV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that land on the root layout outside the buttons close the popup.
                dismiss();
            }
        });

        //动画
        setAnimationStyle(R.style.popup_bottom_in_out);

        return rootV;
    }

    @Override
    public void onClick(View v) {
        try{
            // The button's visible label is the key that share matches on; any exception here is
            // printed and the popup is left open.
            String tag = (String)((TextView)v.findViewById(R.id.tv_item_name)).getText();
            share(tag);
            // Closes the popup once the share has been started.
            dismiss();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chooses the platform by comparing the tag with the four platform labels; e.g. the label on
     * include_item_1 selects WEIXIN_CIRCLE.
     */
    protected void share(String tag) {
        
        SHARE_MEDIA platform = null;
        if (tag.equals("微信好友")){
            platform = SHARE_MEDIA.WEIXIN;
            if(onShareListener != null) onShareListener.onShare("微信好友");
        }else if(tag.equals("朋友圈")) {
            platform = SHARE_MEDIA.WEIXIN_CIRCLE;
            if(onShareListener != null) onShareListener.onShare("朋友圈");
        }else if(tag.equals("新浪微博")) {
            platform = SHARE_MEDIA.SINA;
            if(onShareListener != null) onShareListener.onShare("新浪微博");
        }else if (tag.equals("QQ空间")) {
            platform = SHARE_MEDIA.QZONE;
            if(onShareListener != null) onShareListener.onShare("QQ空间");
        } else {
            // Any tag that matches none of the four labels, including the copy-link button, lands
            // here: the URL is copied and the method returns before any ShareAction is built.
            ClipboardManager cmb = (ClipboardManager)mContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(url);
            Toast.makeText(mContext.get(),"复制成功",Toast.LENGTH_SHORT).show();
            if(onShareListener != null) onShareListener.onShare("复制");
            dismiss();
            return;
        }
        
        // The callback must be set before share() so the result reaches umShareListener.
        ShareAction shareAction = new ShareAction((Activity) mContext.get());
        shareAction.setPlatform(platform);
        shareAction.setCallback(umShareListener);

        // The title goes as the share's title and descript as its text.
        if(!TextUtils.isEmpty(title)) 
            shareAction.withTitle(title);
        if(!TextUtils.isEmpty(descript))
            shareAction.withText(descript);
        if (!TextUtils.isEmpty(url)) 
            shareAction.withTargetUrl(url);
        // A URL string image is used when given; otherwise the bundled resource keeps the share
        // from going out without an image.
        if(!TextUtils.isEmpty(picUrl)){
            shareAction.withMedia(new UMImage(mContext.get(), picUrl));
        }else{
            shareAction.withMedia(new UMImage(mContext.get(), R.mipmap.icon_share_default));
        }
        shareAction.share();
    }

    public void show() {
        // Anchored to the activity's content view with bottom gravity and zero offsets, so the
        // popup sits flush with the screen bottom.
        showAtLocation((View) ((Activity) mContext.get()).getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = ((Activity) mContext.get()).getWindow().getAttributes();
        // Dims the activity window to 70% alpha while the popup is open; onDismissListener
        // restores 1.0.
        lp.alpha = 0.7f;
        ((Activity) mContext.get()).getWindow().setAttributes(lp);
        setOnDismissListener(onDismissListener);
    }

    /**
     * Returns this for chaining; passing null turns off all share notifications.
     */
    public ShareBottomPopupWindow setOnShareListener(OnShareListener listener){
        this.onShareListener = listener;
        return this;
    }

}
