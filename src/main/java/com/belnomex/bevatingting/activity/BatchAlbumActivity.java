/*
 * Full-screen batch-selection screen for playlists, opened from a list page with the playlists and
 * the operation tabs to offer. initViews loads the intent extras into a batch-mode adapter and
 * builds an operation popup from the tabs, and the popup is shown again on each window focus
 * change while it is not showing. Row taps toggle selection and keep the select-all label and
 * title count in step. The popup asks for the selected playlists before an operation; after one,
 * the returned playlists are removed and the screen closes once none remain.
 */
package com.belnomex.bevatingting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.adapter.PlaylistsAdapter;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.view.popups.TtOptPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BatchAlbumActivity extends BaseTtActivity implements View.OnClickListener {

    @ViewInject(R.id.rlyt_title_left_text_btn)
    private View mVSelectAll;
    @ViewInject(R.id.tv_title_left_btn)
    private TextView mTvSelectAll;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.rlyt_title_right_text_btn)
    private View mVClose;
    @ViewInject(R.id.tv_title_right_btn)
    private TextView mTvClose;
    @ViewInject(R.id.lv_content)
    private ListView mLvContent;

    private PlaylistsAdapter mAdapter;

    private String pageName;
    /**
     * Playlists from the intent; adapter positions index into this list, and finished operations
     * remove items from it.
     */
    private List<Playlist> playlists;
    private List<String> tabs;
    private TtOptPopupWindow ttOptPopupWindow;

    /**
     * The playlists and tabs lists must be ArrayList instances and the context an Activity, or the
     * casts throw; the slide-up animation is applied to the calling activity.
     */
    public static void startSelf(Context context, String pageName, List<Playlist> playlists, List<String> tabs) {
        Intent intent = new Intent(context, BatchAlbumActivity.class);
        intent.putExtra("pageName", pageName);
        intent.putParcelableArrayListExtra("playlists", (ArrayList<? extends Parcelable>) playlists);
        intent.putStringArrayListExtra("tabs", (ArrayList<String>) tabs);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_no);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
        setContentView(R.layout.activity_batch_track);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The select-all label doubles as its state: onClick compares it with "全选" (select all) to
        // decide which way to toggle.
        mTvSelectAll.setText("全选");
        mTvTitle.setText("批量操作");
        mTvClose.setText("关闭");

        mVSelectAll.setVisibility(View.VISIBLE);
        mVClose.setVisibility(View.VISIBLE);

        mVSelectAll.setOnClickListener(this);
        mVClose.setOnClickListener(this);

        mAdapter = new PlaylistsAdapter();
        mAdapter.setBatchMode(true);
        mLvContent.setAdapter(mAdapter);
        mLvContent.setDivider(TTConstants.getDrawable(this, R.drawable.shap_anchor_detail_divider));
        mLvContent.setDividerHeight(1);
        mLvContent.setVerticalScrollBarEnabled(false);
        mLvContent.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        mLvContent.setSelector(R.drawable.selector_light_gray);
        mLvContent.setOnItemClickListener(onItemClickListener);

        Intent intent = getIntent();
        pageName = intent.getStringExtra("pageName");
        playlists = intent.getParcelableArrayListExtra("playlists");
        tabs = intent.getStringArrayListExtra("tabs");
        mAdapter.setData(playlists);

        ttOptPopupWindow = new TtOptPopupWindow(this, tabs, false, true);
        ttOptPopupWindow.setOutsideTouchable(true);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain or loss, so the popup is shown again whenever it is not
        // showing, unless the screen is finishing.
        if (!isFinishing() && !ttOptPopupWindow.isShowing()) {
            ttOptPopupWindow.enableBackgroundDarkWhileShown(false);
            ttOptPopupWindow.setOnTtOptListener(onTtOptListener);
            ttOptPopupWindow.show();
        }
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return null;
    }

    private TtOptPopupWindow.OnTtOptListener onTtOptListener = new TtOptPopupWindow.OnTtOptListener() {

        @Override
        public boolean onCancelClick(TtOptPopupWindow ttOptPopupWindow) {
            // Finishing makes isFinishing true, so after this dismissal the focus handler no
            // longer re-shows the popup.
            ttOptPopupWindow.setOnTtOptListener(null);
            ttOptPopupWindow.dismiss();
            BatchAlbumActivity.this.finish();
            return true;
        }

        @Override
        public boolean onHandleOptBefore(TtOptPopupWindow ttOptPopupWindow, String tab) {
            // Maps selected adapter positions to playlists, e.g. selected [0, 2] of [A, B, C]
            // gives [A, C]; returns false after handing them over and true when nothing is
            // selected.
            if (mAdapter.getselectedItem() != null && mAdapter.getselectedItem().size() > 0) {
                List<Integer> selectedItems = mAdapter.getselectedItem();
                List<Playlist> selectedPlaylist = new ArrayList<Playlist>();
                for (int index : selectedItems) {
                    selectedPlaylist.add(playlists.get(index));
                }
                ttOptPopupWindow.setData(selectedPlaylist);
                return false;
            }
            return true;

        }

        @Override
        public boolean onHandleOptEnded(TtOptPopupWindow ttOptPopupWindow, String tab, Object data) {
            if (playlists != null && playlists.size() > 0) {
                // data is cast to a collection of playlists, so the popup must hand back the
                // affected playlists; an emptied list closes the screen, otherwise the adapter
                // reloads with selection cleared.
                playlists.removeAll((Collection<Playlist>) data);
                if (playlists.size() <= 0) {
                    ttOptPopupWindow.setOnTtOptListener(null);
                    ttOptPopupWindow.dismiss();
                    BatchAlbumActivity.this.finish();
                } else {
                    mAdapter.setData(playlists);
                    mAdapter.deselectAll();
                }
            }
            // With the selection cleared, this resets the title to "批量操作" (batch operation).
            initTitle();
            return true;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggles the tapped row; the label then reads "全选" while fewer than all rows are
            // selected and "全不选" (select none) once all are, e.g. 2 of 3 selected keeps "全选" and
            // tapping the third switches it.
            if (mAdapter.isItemSelected(position)) {
                mAdapter.deselectItem(position);
            } else {
                mAdapter.selectItem(position);
            }

            if (mAdapter.getselectedItem().size() < mAdapter.getData().size()){
                mTvSelectAll.setText("全选");
            } else {
                mTvSelectAll.setText("全不选");
            }
            initTitle();
        }
    };

    /**
     * Shows "已选中N个" (N selected) when any row is selected, otherwise the default title; does
     * nothing before the adapter exists.
     */
    private void initTitle() {
        if (mAdapter != null) {
            List<Integer> selectedItems = mAdapter.getselectedItem();
            if (selectedItems != null && selectedItems.size() > 0) {
                mTvTitle.setText("已选中" + selectedItems.size() + "个");
            } else {
                mTvTitle.setText("批量操作");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlyt_title_left_text_btn:
                if (mTvSelectAll.getText().equals("全选")) {
                    mAdapter.selectAll();
                    mTvSelectAll.setText("全不选");
                } else {
                    mAdapter.deselectAll();
                    mTvSelectAll.setText("全选");
                }
                initTitle();
                break;
            case R.id.rlyt_title_right_text_btn:
                // Close dismisses the popup before finishing and plays the slide-down exit
                // animation.
                ttOptPopupWindow.dismiss();
                this.finish();
                this.overridePendingTransition(R.anim.activity_bottom_no, R.anim.activity_bottom_out);
                break;
        }
    }
}
