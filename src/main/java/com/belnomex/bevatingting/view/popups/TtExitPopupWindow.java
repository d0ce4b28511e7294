/*
 * Shows a full-screen prompt from the exit layout, with a title, a message and up to two buttons.
 * The views are found once in initContentView. Backdrop taps dismiss the window, button taps go
 * only to the OnTtAlertWindowListener, and setText decides which parts of the button area appear.
 * show places the window at the bottom of the activity content, and showAtLocation dims the
 * background while a dismiss listener that runs once undoes it.
 */
package com.belnomex.bevatingting.view.popups;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.gy.widget.popup.BasePopupWindow;

/**最下侧的弹出窗显示
 */
public class TtExitPopupWindow extends BasePopupWindow {

    private TextView mTvAlertTitle;
    private TextView mTvAlert;
    private TextView mTvRightBtn;
    private TextView mTvLeftBtn;
    private OnTtAlertWindowListener onTtAlertWindowListener;
    private View mVAlertDivider;
    private View mVBtnDivider;
    private View mVBtnHolder;

    /**
     * MATCH_PARENT in both directions makes the root fill the screen, so its click handler covers
     * the whole area around the dialog.
     */
    public TtExitPopupWindow(Context context) {
        super(context,  WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected View initContentView() {
        View rootV = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_exit_window, null);

        mTvAlertTitle = (TextView) rootV.findViewById(R.id.tv_alert_title);
        mTvAlert = (TextView) rootV.findViewById(R.id.tv_alert);
        mTvRightBtn = (TextView) rootV.findViewById(R.id.tv_right_btn);
        mTvLeftBtn = (TextView) rootV.findViewById(R.id.tv_left_btn);
        mVAlertDivider = rootV.findViewById(R.id.v_divider_alert);
        mVBtnDivider = rootV.findViewById(R.id.v_divider_btn);
        mVBtnHolder = rootV.findViewById(R.id.llyt_btns);

        rootV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The listener receives the window and the tapped view; closing the window is left to the
        // listener.
        mTvRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=onTtAlertWindowListener){
                    onTtAlertWindowListener.onRightBtnClick(TtExitPopupWindow.this,v);
                }
            }
        });

        mTvLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=onTtAlertWindowListener){
                    onTtAlertWindowListener.onLeftBtnClick(TtExitPopupWindow.this,v);
                }
            }
        });

        // Making the message clickable consumes taps on it, so they do not fall through to the
        // root handler and close the window.
        mTvAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return rootV;
    }

    public TtExitPopupWindow setBtnTextColor(int leftBtnColor,int rightBtnColor){
        mTvLeftBtn.setTextColor(leftBtnColor);
        mTvRightBtn.setTextColor(rightBtnColor);
        return this;
    }

    /**
     * The title and the message are always written, and the title's visibility is left as the
     * layout defines it. Only the button area reacts to empty strings. Two empty labels hide the
     * row and the divider above it. One label shows just that button, without the middle divider.
     * Two labels show both buttons with the divider.
     */
    public TtExitPopupWindow setText(String alertTitle,String alert,String leftBtn,String rightBtn){

        mTvAlert.setText(""+alert);
        mTvAlertTitle.setText(""+alertTitle);

        if(TextUtils.isEmpty(leftBtn) && TextUtils.isEmpty(rightBtn)){
            mVAlertDivider.setVisibility(View.GONE);
            mVBtnHolder.setVisibility(View.GONE);
        }else{
            mVAlertDivider.setVisibility(View.VISIBLE);
            mVBtnHolder.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(leftBtn) && !TextUtils.isEmpty(rightBtn)){
                mVBtnDivider.setVisibility(View.VISIBLE);
            }

            if(TextUtils.isEmpty(leftBtn)){
                mTvLeftBtn.setVisibility(View.GONE);
                mVBtnDivider.setVisibility(View.GONE);
            }else{
                mTvLeftBtn.setVisibility(View.VISIBLE);
                mTvLeftBtn.setText(leftBtn);
            }

            if(TextUtils.isEmpty(rightBtn)){
                mTvRightBtn.setVisibility(View.GONE);
                mVBtnDivider.setVisibility(View.GONE);
            }else{
                mTvRightBtn.setVisibility(View.VISIBLE);
                mTvRightBtn.setText(rightBtn);
            }
        }

        return this;
    }

    @Override
    public void show(){
        // Requires the stored context to be an Activity. Its content view is the anchor, and
        // bottom gravity with zero offsets places the window at the bottom edge.
        showAtLocation((View) ((Activity) mContext.get()).getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The listener is installed on every show. On dismiss it resets alpha to 1.0 and removes
        // itself.
        setBackgroundAlpha(0.7f);
        setOnDismissListener(onDismissListener);
    }

    protected PopupWindow.OnDismissListener onDismissListener =new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setBackgroundAlpha(1.0f);
            setOnDismissListener(null);
        }
    };

    public TtExitPopupWindow setOnTtAlertWindowListener(OnTtAlertWindowListener onTtAlertWindowListener) {
        this.onTtAlertWindowListener = onTtAlertWindowListener;
        return this;
    }

    public interface OnTtAlertWindowListener{
        void onLeftBtnClick(TtExitPopupWindow ttAlertPopupWindow,View v);
        void onRightBtnClick(TtExitPopupWindow ttAlertPopupWindow,View v);
    }

}
