/*
 * Runs a keyword search screen with an edit box, a clear button and a content area that holds
 * either a recommendation fragment or a result fragment. The recommendation fragment appears at
 * start, when the box is touched and when the text is cleared. A search from the search icon, the
 * confirm text or the keyboard's search or Enter key runs through onClick, which checks the
 * network and the text, then opens the result fragment with the keyword under "wd". Each accepted
 * search is saved with a timestamp in Table_Search_History and reported as an analytics event. The
 * clear button shows only while the box holds text.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.search.SearchKeyword;
import com.belnomex.bevatingting.controller.SearchController;
import com.belnomex.bevatingting.fragment.SearchRecFrag;
import com.belnomex.bevatingting.fragment.SearchResultFrag;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;

public class SearchActivity extends BaseTtActivity implements View.OnClickListener {
    @ViewInject(R.id.rlyt_back)
    private View mVBack;
    @ViewInject(R.id.edt_search)
    private EditText mEdtSearch;
    @ViewInject(R.id.iv_clear)
    private View mVClear;
    @ViewInject(R.id.iv_search)
    private View mVSearch;
    @ViewInject(R.id.tv_confirm)
    private TextView mTvConfirm;

    /**
     * Kept so showSearchRecFrag can tell whether the recommendation fragment needs showing again.
     */
    private SearchRecFrag searchRecFrag;

    public static void startSelf(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mVBack.setOnClickListener(this);
        mVSearch.setOnClickListener(this);
        mTvConfirm.setOnClickListener(this);
        mEdtSearch.setOnEditorActionListener(onEditorActionListener);
        mVClear.setOnClickListener(this);
        // Returning false leaves the touch to the EditText itself, so the cursor and keyboard
        // still respond.
        mEdtSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSearchRecFrag();
                return false;
            }
        });
        mEdtSearch.addTextChangedListener(textWatcher);

        showSearchRecFrag();
    }

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            checkCLearBtnState();
            // IME actions may arrive with a null event. Routing through performClick applies the
            // same network and empty checks as the search button. A hardware Enter comes here on
            // key down and again on key up; only the down searches, both are consumed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    mVSearch.performClick();
                }
                return true;
            }
            return false;
        }
    };

    @Override
    protected BaseFragmentActivityController instanceController() {
        return SearchController.getInstance(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlyt_back:
                finish();
                break;
            case R.id.tv_confirm:
            case R.id.iv_search:
                // Checked before the text, so when offline only the network tip shows and the
                // content area stays unchanged.
                if (!BTApplication.getWifiUtils().isNetworkConnected()) {
                    TipToast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (mEdtSearch.getText() == null || TextUtils.isEmpty(mEdtSearch.getText().toString().trim())) {
                    TipToast.makeText(this, getResources().getString(R.string.search_activity_search_hint), Toast.LENGTH_SHORT).show();
                    break;
                }

                // The untrimmed text is used, so "  tea " is searched and stored with its spaces;
                // trim applies only to the emptiness check.
                String keyword = mEdtSearch.getText().toString();

                Bundle bundle = new Bundle();
                bundle.putString("wd", keyword);
                mController.showFragment(getSupportFragmentManager(), true, null, R.id.flyt_content, SearchResultFrag.class, bundle);

                SearchKeyword searchKeyword = new SearchKeyword();
                searchKeyword.keyword = keyword;
                // The search time is stored as a millisecond count in string form.
                searchKeyword.time = System.currentTimeMillis()+"";
                BTApplication.getDBHelper().insertOrReplace("Table_Search_History", searchKeyword);

                Analytics.onEvent(this, "bb3_contentLib_search");
                break;
            case R.id.iv_clear:
                showSearchRecFrag();
                // Emptying the text fires afterTextChanged, which hides the clear button.
                mEdtSearch.setText("");
                break;
        }
    }

    public void setEditorText(String text) {
        // Setting text also runs the text watcher, which updates the clear button.
        mEdtSearch.setText(text);
    }

    public void checkCLearBtnState() {
        if (mEdtSearch.getText() != null && !TextUtils.isEmpty(mEdtSearch.getText())) {
            mVClear.setVisibility(View.VISIBLE);
        } else {
            mVClear.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the fragment was absent or hidden and had to be shown.
     */
    private boolean showSearchRecFrag() {
        boolean result = false;

        if (searchRecFrag == null || searchRecFrag.isHidden()) {
            result = true;

            checkCLearBtnState();

            searchRecFrag = (SearchRecFrag) mController
                    .showFragment(getSupportFragmentManager(), true, null, R.id.flyt_content, SearchRecFrag.class);
        }

        return result;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkCLearBtnState();
        }
    };
}
