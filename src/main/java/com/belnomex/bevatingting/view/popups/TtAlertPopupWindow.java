/*
 * Shows a full-screen alert with an optional title, a message and up to two buttons.
 * initContentView finds the views once and wires the clicks: a tap on the backdrop dismisses the
 * window, and the buttons only forward to the OnTtAlertWindowListener, so the caller decides when
 * to close it. Callers chain setText, setBtnTextColor and setOnTtAlertWindowListener, then call
 * show. show anchors the window at the bottom of the activity content, and the background stays
 * dimmed until dismissal restores it.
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
public class TtAlertPopupWindow extends BasePopupWindow {

    private TextView mTvAlertTitle;
    private TextView mTvAlert;
    private TextView mTvRightBtn;
    private TextView mTvLeftBtn;
    private OnTtAlertWindowListener onTtAlertWindowListener;
    private View mVAlertDivider;
    private View mVBtnDivider;
    private View mVBtnHolder;

    /**
     * Both dimensions are MATCH_PARENT, so the root view covers the screen and its click handler
     * works as the tap-outside area.
     */
    public TtAlertPopupWindow(Context context) {
        super(context,  WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected View initContentView() {
        View rootV = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_alert_window, null);

        mTvAlertTitle = (TextView) rootV.findViewById(R.id.tv_alert_title);
        mTvAlert = (TextView) rootV.findViewById(R.id.tv_alert);
        mTvRightBtn = (TextView) rootV.findViewById(R.id.tv_right_btn);
        mTvLeftBtn = (TextView) rootV.findViewById(R.id.tv_left_btn);
        mVAlertDivider = rootV.findViewById(R.id.v_divider_alert);
        mVBtnDivider = rootV.findViewById(R.id.v_divider_btn);
        mVBtnHolder = rootV.findViewById(R.id.llyt_btns);

        // The root gets every tap that no clickable child consumes, so any tap away from the
        // buttons and the message closes the window.
        rootV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The button never dismisses on its own; with no listener set, the tap does nothing and
        // the window stays open.
        mTvRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=onTtAlertWindowListener){
                    onTtAlertWindowListener.onRightBtnClick(TtAlertPopupWindow.this,v);
                }
            }
        });

        mTvLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=onTtAlertWindowListener){
                    onTtAlertWindowListener.onLeftBtnClick(TtAlertPopupWindow.this, v);
                }
            }
        });

        // The empty handler makes the message clickable, so a tap on it is consumed instead of
        // reaching the root and dismissing the window.
        mTvAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return rootV;
    }

    public TtAlertPopupWindow setBtnTextColor(int leftBtnColor,int rightBtnColor){
        mTvLeftBtn.setTextColor(leftBtnColor);
        mTvRightBtn.setTextColor(rightBtnColor);
        return this;
    }

    /**
     * Which views show depends on which strings are empty. Example: ("", "Clear list?", "Cancel",
     * "Clear") hides the title and shows both buttons with the divider between them. Passing only
     * a left label hides the right button and the middle divider. If both labels are empty, the
     * button row and the divider above it are hidden.
     */
    public TtAlertPopupWindow setText(String alertTitle,String alert,String leftBtn,String rightBtn){

        mTvAlert.setText(""+alert);

        if(TextUtils.isEmpty(alertTitle)){
            mTvAlertTitle.setVisibility(View.GONE);
        }else{
            mTvAlertTitle.setVisibility(View.VISIBLE);
            mTvAlertTitle.setText(alertTitle);
        }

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
        // The stored context must be an Activity, because the cast reaches its window. Its content
        // view is the anchor, and Gravity.BOTTOM with zero offsets pins the window to the bottom
        // edge.
        showAtLocation((View) ((Activity) mContext.get()).getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Dimming happens after the window is shown. The dismiss listener is attached at the same
        // point, so each show is paired with one restore.
        setBackgroundAlpha(0.7f);
        setOnDismissListener(onDismissListener);
    }

    /**
     * Restores full background alpha and then detaches itself, so the next showAtLocation attaches
     * it again.
     */
    protected PopupWindow.OnDismissListener onDismissListener =new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setBackgroundAlpha(1.0f);
            setOnDismissListener(null);
        }
    };

    public TtAlertPopupWindow setOnTtAlertWindowListener(OnTtAlertWindowListener onTtAlertWindowListener) {
        this.onTtAlertWindowListener = onTtAlertWindowListener;
        return this;
    }

    public interface OnTtAlertWindowListener{
        void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow,View v);
        void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow,View v);
    }

}
