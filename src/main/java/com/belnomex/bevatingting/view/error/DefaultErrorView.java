/*
 * A reusable error placeholder showing an icon, a description and up to two buttons, inflated from
 * view_default_error. setContent stores the four values and shows only the parts that are set,
 * hiding the rest. Button taps are forwarded to an optional DefaultErrorViewCallback, and taps
 * with no callback set do nothing.
 */
package com.belnomex.bevatingting.view.error;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;

public class DefaultErrorView extends FrameLayout implements View.OnClickListener {

    private ImageView mIvIcon;
    private TextView mTvDesc;
    private TextView mTvBtn1;
    private TextView mTvBtn2;

    private DefaultErrorViewCallback callback;

    private String btn1Str;

    private String btn2Str;

    private String descriptionStr;

    private int imgId;

    public DefaultErrorView(Context context) {
        super(context);
        init(context);
    }

    public DefaultErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Inflating with attachToRoot false and then calling addView makes the layout's root the
        // single child of this FrameLayout, with layout params from the XML resolved against this
        // parent.
        View rootV = LayoutInflater.from(context).inflate(R.layout.view_default_error,this,false);
        mIvIcon = (ImageView) rootV.findViewById(R.id.iv_icon);
        mTvDesc = (TextView) rootV.findViewById(R.id.tv_desc);
        mTvBtn1 = (TextView) rootV.findViewById(R.id.tv_btn1);
        mTvBtn2 = (TextView) rootV.findViewById(R.id.tv_btn2);
        addView(rootV);

        mTvBtn1.setOnClickListener(this);
        mTvBtn2.setOnClickListener(this);
    }

    /**
     * Can be called again to change the content, since each call re-checks the visibility of every
     * part; e.g. setContent(0, "No network", "Retry", null) hides the icon and the second button.
     */
    public void setContent(int imgId, String descriptionStr, String btn1Str, String btn2Str) {
        this.imgId = imgId;
        this.descriptionStr = descriptionStr;
        this.btn1Str = btn1Str;
        this.btn2Str = btn2Str;
        initContent();
    }

    private void initContent(){
        if(mIvIcon != null) {
            // An id of 0 or less hides the icon instead of loading a resource.
            if (imgId <= 0) {
                mIvIcon.setVisibility(GONE);
            } else {
                mIvIcon.setVisibility(VISIBLE);
                mIvIcon.setImageResource(imgId);
            }

            if (TextUtils.isEmpty(descriptionStr)) {
                mTvDesc.setVisibility(GONE);
            } else {
                mTvDesc.setVisibility(VISIBLE);
                mTvDesc.setText(descriptionStr);
            }

            if (TextUtils.isEmpty(btn1Str)) {
                mTvBtn1.setVisibility(GONE);
            } else {
                mTvBtn1.setVisibility(VISIBLE);
                mTvBtn1.setText(btn1Str);
            }

            if (TextUtils.isEmpty(btn2Str)) {
                mTvBtn2.setVisibility(GONE);
            } else {
                mTvBtn2.setVisibility(VISIBLE);
                mTvBtn2.setText(btn2Str);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, so only the two buttons registered in init reach the callback.
        switch (v.getId()){
            case R.id.tv_btn1:{
                if(callback != null)
                    callback.onButton1Click();
                break;
            }
            case R.id.tv_btn2:{
                if(callback != null)
                    callback.onButton2Click();
                break;
            }

        }
    }
    public void setCallback(DefaultErrorViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives taps on the first and second buttons; what each button means depends on the labels
     * the caller passed to setContent.
     */
    public interface DefaultErrorViewCallback{
        void onButton1Click();
        void onButton2Click();
    }
}
