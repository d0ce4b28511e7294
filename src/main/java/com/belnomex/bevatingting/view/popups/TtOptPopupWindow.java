/*
 * Builds a bottom popup with one clickable option per tab key and carries out the chosen option on
 * the data given to setData, which can be one Track or Playlist or a list of them. The
 * constructors size the window, then initTabs inflates an item per tab, labels it through bindTab
 * and keeps its icon and text views keyed by tab, so setData can relabel favourite and download
 * state. A tab click goes through onTabClickListener, which first offers the tab to the
 * OnTtOptListener, then runs the matching database, download or share action, and finally lets the
 * listener keep the popup open or closes it. Bulk deletes and downloads over mobile data first ask
 * for confirmation in a TtAlertPopupWindow, whose callbacks read the shared mData field when
 * pressed; mData is cleared once an action finishes along most paths.
 */
package com.belnomex.bevatingting.view.popups;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.belnomex.share.ui.ShareBottomPopupWindow;
import com.gy.utils.constants.WindowConstants;
import com.gy.widget.popup.BaseBottomPopupWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mContext must hold an Activity, because show() and the share action cast it to one; tab keys are
 * the TabType strings.
 */
public class TtOptPopupWindow extends BaseBottomPopupWindow{

    /**
     * For n tabs this holds 2n children: each item followed by a 1-pixel-wide divider, including
     * one after the last item.
     */
    private LinearLayout mLlytTabContainer;
    private TextView mTvCancel;

    private List<String> tabs;
    /**
     * Holds one Track or Playlist or a List of them; list branches cast it without a type check,
     * so any other type throws ClassCastException there. Set to null after actions, so a later
     * click without a new setData stops right after the before-hook.
     */
    private Object mData;
    /**
     * Maps a tab key to its icon and label; with a duplicated key only the last inflated item
     * stays here, so setData relabels only that one.
     */
    private Map<String,ViewHolder> views;

    /**
     * Optional; when null every step takes its default: actions run and the popup closes.
     */
    private OnTtOptListener listener;

    /**
     * With touchOutsideClose the window wraps its content and a click on the content view root
     * dismisses it; otherwise the height is fixed to opt_popup_window_height and no such click
     * handler is set.
     */
    public TtOptPopupWindow(Context context, List<String> tabs, boolean touchOutsideClose) {
        super(context, WindowManager.LayoutParams.MATCH_PARENT,
                touchOutsideClose ? WindowManager.LayoutParams.WRAP_CONTENT : (int) context.getResources().getDimension(R.dimen.opt_popup_window_height));

        if(touchOutsideClose) {
            this.getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        this.tabs = tabs;
        // Runs after super returns, so onTabClickListener, a field with an initializer, is already
        // assigned when bindTab attaches it to each item.
        initTabs();
    }

    /**
     * Height is chosen from three values: touchOutsideClose true gives WRAP_CONTENT whatever
     * hideCancelBtn is; false with hideCancelBtn true gives opt_popup_opt_btn_height; false with
     * false gives opt_popup_window_height, as in the other constructor.
     */
    public TtOptPopupWindow(Context context, List<String> tabs, boolean touchOutsideClose, boolean hideCancelBtn) {
        super(context, WindowManager.LayoutParams.MATCH_PARENT,
                touchOutsideClose ? WindowManager.LayoutParams.WRAP_CONTENT :
                        (hideCancelBtn ? (int) context.getResources().getDimension(R.dimen.opt_popup_opt_btn_height) : (int) context.getResources().getDimension(R.dimen.opt_popup_window_height)));
        // Depends on initContentView having run during the super call; mTvCancel has no field
        // initializer, so the assignment made there is not overwritten afterwards.
        if (hideCancelBtn) {
            mTvCancel.setVisibility(View.GONE);
        }

        if(touchOutsideClose) {
            this.getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        this.tabs = tabs;
        initTabs();
    }

    /**
     * Stores the data and only ever upgrades labels from their bound defaults: a single Track
     * already in Table_Favor_Tracks gets the added icon and '已收藏', and a downloaded or downloading
     * Track gets the downloaded icon with a matching label. Lists and Playlists leave every label
     * as bound. Returns this so it chains with setOnTtOptListener and show.
     */
    public TtOptPopupWindow setData(Object data) {
        mData = data;
        // 是否已收藏?
        if(tabs != null && tabs.contains(TabType.Add2FavorTracks) && mData != null && mData instanceof Track) {
            // views.get returns a holder here only because tabs contains the key, so initTabs
            // stored one for it.
            ViewHolder holder = views.get(TabType.Add2FavorTracks);
            Track track = (Track) mData;
            TtDBHelper ttDBHelper = BTApplication.getDBHelper();
            // Same table and id condition as the favourite toggle in the click handler, so the
            // label matches what that toggle reads and writes.
            if(ttDBHelper.isExist("Table_Favor_Tracks","id=?",new String[]{track.id})) {
                holder.ivIcon.setImageResource(R.mipmap.img_batch_add2fav_tracks_added);
                holder.tvName.setText("已收藏");
            }
        }

        // 是否已下载?
        if(tabs != null && tabs.contains(TabType.Down2Local) && mData != null && mData instanceof Track) {
            Track track = (Track) mData;
            ViewHolder holder = views.get(TabType.Down2Local);
            // Downloaded is checked before downloading, so a Track reported in both states shows
            // '已下载'.
            if(BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(track))) {
                holder.tvName.setText("已下载");
                holder.ivIcon.setImageResource(R.mipmap.img_batch_downloaded);
            } else if(BTApplication.getDownloadManager().isDownloading(DownloadActivity.getDownloadBean(track))) {
                holder.tvName.setText("已添加到下载");
                holder.ivIcon.setImageResource(R.mipmap.img_batch_downloaded);
            }
        }
        return this;
    }

    @Override
    protected View initContentView() {
        View rootV = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_tt_opt_window, null);

        mLlytTabContainer = (LinearLayout) rootV.findViewById(R.id.llyt_tabContainer);
        mTvCancel = (TextView) rootV.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener == null || !listener.onCancelClick(TtOptPopupWindow.this)) {
                    dismiss();
                }
            }
        });
        return rootV;
    }

    /**
     * Needs mLlytTabContainer already set by initContentView, and a null tabs list throws here.
     * Rebuilds views from scratch on each call.
     */
    private void initTabs() {
        views = new HashMap<>();
        for(String tab : tabs) {
            // attachToRoot is false so the item can be added below in order, right before its
            // divider.
            View vItem = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_opt_window_item,mLlytTabContainer,false);
            ImageView ivIcon = (ImageView) vItem.findViewById(R.id.iv_icon);
            TextView tvName = (TextView) vItem.findViewById(R.id.tv_name);

            // bind tab
            bindTab(tab,vItem, ivIcon, tvName);

            // A divider 1 pixel wide and as tall as the container separates neighbouring items.
            View dividerV = new View(mContext.get());
            dividerV.setBackgroundColor(TTConstants.getColor(mContext.get(),R.color.list_divider_gray));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(1,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mLlytTabContainer.addView(vItem);
            mLlytTabContainer.addView(dividerV,dividerParams);
            ViewHolder holder = new ViewHolder();
            holder.ivIcon = ivIcon;
            holder.tvName = tvName;
            views.put(tab,holder);
        }
    }

    /**
     * Stores the tab key as a view tag so the one shared click listener can tell items apart. Both
     * Add2Favor keys share one label and icon, as do both Share keys, and all four Delete keys
     * show '删除'; an unknown key keeps the layout's defaults but still gets the click listener and,
     * on click, reaches the shared ending with no action.
     */
    private void bindTab(final String tab, View rootV, ImageView ivIcon, TextView tvName) {
        rootV.setTag(R.id.tag_key,tab);
        rootV.setOnClickListener(onTabClickListener);
        switch(tab) {
            case TabType.Down2Local:
                tvName.setText("下载");
                ivIcon.setImageResource(R.mipmap.img_batch_down2local);
                break;
            case TabType.Down2Device:
                tvName.setText("下载到故事机");
                ivIcon.setImageResource(R.mipmap.img_batch_down2device);
                break;
            case TabType.Add2FavorTracks:
                tvName.setText("收藏");
                ivIcon.setImageResource(R.mipmap.img_batch_add2fav_tracks);
                break;
            case TabType.Add2FavorAlbum:
                tvName.setText("收藏");
                ivIcon.setImageResource(R.mipmap.img_batch_add2fav_tracks);
                break;
            case TabType.ShareTrack:
                tvName.setText("分享");
                ivIcon.setImageResource(R.mipmap.img_batch_share);
                break;
            case TabType.ShareAlbum:
                tvName.setText("分享");
                ivIcon.setImageResource(R.mipmap.img_batch_share);
                break;
            case TabType.DeleteFromFavorTracks:
            case TabType.DeleteFromFavorAlbums:
            case TabType.DeleteFromLocalDown:
            case TabType.DeleteFromRecentPlay:
                tvName.setText("删除");
                ivIcon.setImageResource(R.mipmap.img_batch_delete);
                break;
        }
    }

    /**
     * Order of steps: before-hook, null check, per-tab action, then the shared ending. The
     * before-hook runs even when mData is null, and its returning true skips the action and
     * onHandleOptEnded alike.
     */
    private View.OnClickListener onTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String tab = (String) v.getTag(R.id.tag_key);
            if(listener != null && listener.onHandleOptBefore(TtOptPopupWindow.this,tab)) {
                return;
            }

            if(mData == null) {
                return;
            }

            // Cases that show an alert return here and skip the shared ending; their confirm
            // callbacks finish the flow instead, while cancelling the alert leaves this popup and
            // mData untouched.
            switch(tab) {
                case TabType.ShareTrack:
                    // Expects mData to be a Track; its id replaces the {trackId} placeholder in
                    // TrackShareUrl, and its name and picture URL fill the share content.
                    Track shareTrack = (Track) mData;
                    String trackShareUrl = TTConstants.TrackShareUrl;
                    trackShareUrl = trackShareUrl.replace("{trackId}",shareTrack.id);
                    new ShareBottomPopupWindow((Activity) mContext.get())
                            .setShareContent(trackShareUrl,
                                    shareTrack.name,
                                    "",
                                    shareTrack.picUrl)
                            .show();
                    // Clears any dismiss listener before the shared ending can dismiss this popup,
                    // so a listener set earlier does not fire for this close.
                    setOnDismissListener(null);
                    break;
                case TabType.ShareAlbum:
                    break;
                case TabType.DeleteFromFavorAlbums:
                    // A single Playlist is removed at once with a toast; a list goes through an
                    // alert that quotes its size, e.g. three playlists ask about 3 albums.
                    if(mData instanceof Playlist) {
                        BTApplication.getDBHelper().delete("Table_Favor_Plist","id=?",new String[]{((Playlist)mData).id});

                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        new TtAlertPopupWindow(mContext.get())
                                .setText("","确定要删除选中的" + ((List<Playlist>)mData).size() + "个专辑?","取消","删除")
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        // Deletes one row per playlist id; an empty list deletes
                                        // nothing yet still shows the toast.
                                        for(Playlist playlist : (List<Playlist>) mData) {
                                            BTApplication.getDBHelper().delete("Table_Favor_Plist","id=?",new String[]{playlist.id});
                                        }

                                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();

                                        // The confirm callback reads mData when the button is
                                        // pressed, not when the alert was built, so a setData call
                                        // in between changes what gets deleted. As in the shared
                                        // ending, the popup closes unless the listener returns true.
                                        dismissUnlessKept(tab);
                                        ttAlertPopupWindow.dismiss();
                                        // Cleared only after dismissUnlessKept so the listener
                                        // still receives the deleted data.
                                        mData = null;
                                    }
                                })
                                .enableKeyBackDismiss()
                                .show();
                        return;
                    }
                // Same split as the album case but on Table_Favor_Tracks: a single Track is
                // removed immediately, a List<Track> waits for confirmation.
                case TabType.DeleteFromFavorTracks:
                    if(mData instanceof Track) {
                        BTApplication.getDBHelper().delete("Table_Favor_Tracks","id=?",new String[]{((Track)mData).id});
                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();
                    } else {
                        new TtAlertPopupWindow(mContext.get())
                                .setText("","确定要删除选中的" + ((List<Track>)mData).size() + "首歌曲?","取消","删除")
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        for(Track track : (List<Track>) mData) {
                                            BTApplication.getDBHelper().delete("Table_Favor_Tracks","id=?",new String[]{track.id});
                                        }

                                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();

                                        // Hands the deleted list to the listener before it is
                                        // cleared below.
                                        dismissUnlessKept(tab);
                                        ttAlertPopupWindow.dismiss();
                                        mData = null;
                                    }
                                })
                                .enableKeyBackDismiss()
                                .show();
                        return;
                    }
                    break;
                // Mirrors the favourite-track delete against Table_RecentPlay_Tracks, with the
                // same single and list paths.
                case TabType.DeleteFromRecentPlay:
                    if(mData instanceof Track) {
                        BTApplication.getDBHelper().delete("Table_RecentPlay_Tracks","id=?",new String[]{((Track)mData).id});
                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();
                    } else {
                        new TtAlertPopupWindow(mContext.get())
                                .setText("","确定要删除选中的" + ((List<Track>)mData).size() + "首歌曲?","取消","删除")
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        for(Track track : (List<Track>) mData) {
                                            BTApplication.getDBHelper().delete("Table_RecentPlay_Tracks","id=?",new String[]{track.id});
                                        }

                                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();

                                        dismissUnlessKept(tab);
                                        ttAlertPopupWindow.dismiss();
                                        mData = null;
                                    }
                                })
                                .enableKeyBackDismiss()
                                .show();
                        return;
                    }
                    break;
                case TabType.Add2FavorAlbum:
                    // Accepts one Playlist or a List<Playlist>; each is written to
                    // Table_Favor_Plist.
                    if(mData instanceof Playlist) {
                        BTApplication.getDBHelper().insertOrReplace("Table_Favor_Plist",mData);
                    } else {
                        for(Playlist playlist : (List<Playlist>) mData) {
                            BTApplication.getDBHelper().insertOrReplace("Table_Favor_Plist",playlist);
                        }
                        TipToast.makeText(mContext.get(),"收藏成功",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TabType.Add2FavorTracks:
                    // A single Track toggles: already in favourites it is removed with '取消收藏成功',
                    // otherwise added. cacheTrack runs first in both branches, before the toggle
                    // is decided.
                    if (mData instanceof Track) {
                        BTApplication.getDBHelper().cacheTrack((Track) mData);

                        // hasExisted?
                        TtDBHelper ttDBHelper = BTApplication.getDBHelper();
                        if (ttDBHelper.isExist("Table_Favor_Tracks", "id=?", new String[]{((Track) mData).id})) {
                            BTApplication.getDBHelper().delete("Table_Favor_Tracks", "id=?", new String[]{((Track) mData).id});
                            TipToast.makeText(mContext.get(), "取消收藏成功", Toast.LENGTH_SHORT).show();
                        } else {
                            BTApplication.getDBHelper().insertOrReplace("Table_Favor_Tracks", mData);
                            TipToast.makeText(mContext.get(), "收藏成功", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A list never toggles: every track is written to favourites, including
                        // ones already there.
                        BTApplication.getDBHelper().cacheTracks((List<Track>) mData);
                        for (Track track : (List<Track>) mData) {
                            BTApplication.getDBHelper().insertOrReplace("Table_Favor_Tracks", track);
                        }
                        TipToast.makeText(mContext.get(), "收藏成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TabType.Down2Device:
                    break;
                case TabType.Down2Local:
                    if (mData instanceof Track) {
                        // A single Track that is already downloaded only shows the toast and
                        // breaks to the shared ending; a list skips this check and goes on to add
                        // everything.
                        if (BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean((Track) mData))) {
                            TipToast.makeText(mContext.get(), "已添加到下载", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }


                    // The warning appears only when all three hold: mobile data is in use, the
                    // use_mobile_net preference is false, and the audio player is not
                    // MPD-connected. Example: on mobile data with the preference false and no MPD
                    // connection the alert is shown; once confirmed the preference turns true, so
                    // later downloads take the else branch directly.
                    if (BTApplication.getWifiUtils().isUseMobileNet()
                            && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")
                            && !BTApplication.getAudioPlayer().isMpdConnected()) {
                        // The listener is told and the popup usually closed before the alert
                        // opens, so the alert outlives it; mData is left set because the confirm
                        // callback reads it.
                        dismissUnlessKept(tab);
                        new TtAlertPopupWindow(mContext.get())
                                .setText("网络提醒", mContext.get().getString(R.string.popup_warning_mobile_net), "取消", "确定")
                                .setBtnTextColor(TTConstants.getColor(mContext.get(), R.color.text_color_black),
                                        TTConstants.getColor(mContext.get(), R.color.text_color_black))
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        // Saved first, so this choice holds for every later
                                        // download click.
                                        BTApplication.getPreferenceUtils().saveBoolean("use_mobile_net", true);
                                        if (mData instanceof Track) {
                                            BTApplication.getDBHelper().cacheTrack((Track) mData);
                                            BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBean((Track) mData));
                                        } else {
                                            BTApplication.getDBHelper().cacheTracks((List<Track>) mData);
                                            BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBeans((List<Track>) mData));
                                        }

                                        ttAlertPopupWindow.dismiss();
                                        TipToast.makeText(mContext.get(), "已添加到下载", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .enableKeyBackDismiss()
                                .show();
                        return;
                    } else {
                        // Each branch caches track data before handing download beans to the
                        // download manager.
                        if (mData instanceof Track) {
                            BTApplication.getDBHelper().cacheTrack((Track) mData);
                            BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBean((Track) mData));
                        } else {
                            BTApplication.getDBHelper().cacheTracks((List<Track>) mData);
                            BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBeans((List<Track>) mData));
                        }
                        TipToast.makeText(mContext.get(), "已添加到下载", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TabType.DeleteFromLocalDown:
                    // Deletes through the download manager rather than the database helper; a list
                    // again needs confirmation first.
                    if(mData instanceof Track) {
                        BTApplication.getDownloadManager().delete(DownloadActivity.getDownloadBean((Track) mData));
                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();
                    } else {
                        new TtAlertPopupWindow(mContext.get())
                                .setText("","确定要删除选中的" + ((List<Track>)mData).size() + "首歌曲?","取消","删除")
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
                                        for(Track track : (List<Track>) mData) {
                                            BTApplication.getDownloadManager().delete(DownloadActivity.getDownloadBean(track));
                                        }

                                        TipToast.makeText(mContext.get(),"已删除",Toast.LENGTH_SHORT).show();

                                        // Same close-then-clear order as the other confirm
                                        // callbacks.
                                        dismissUnlessKept(tab);
                                        ttAlertPopupWindow.dismiss();
                                        mData = null;
                                    }
                                })
                                .enableKeyBackDismiss()
                                .show();
                        return;
                    }
                    break;
            }

            // Shared ending for actions that finish immediately: the listener sees mData before it
            // is cleared.
            dismissUnlessKept(tab);
            mData = null;
        }
    };

    /**
     * Tells the listener that the option was handled; the popup closes unless it returns true.
     */
    private void dismissUnlessKept(String tab) {
        // Reads mData at call time, so callers that clear mData must do so after this call, as
        // every caller here does.
        if(listener == null || !listener.onHandleOptEnded(TtOptPopupWindow.this,tab,mData)) {
            dismiss();
        }
    }

    /**
     * Anchors the popup at the bottom of the first child of the Activity's content view with no
     * offset; the cast fails unless mContext holds an Activity.
     */
    @Override
    public void show() {
        WindowConstants.getInstance((Activity) mContext.get());
        ViewGroup contentV = (ViewGroup)((Activity)mContext.get()).getWindow().getDecorView().findViewById(android.R.id.content);
        showAtLocation(contentV.getChildAt(0),Gravity.BOTTOM,0,0);
    }

    /**
     * Passing null restores the default for all three callbacks.
     */
    public TtOptPopupWindow setOnTtOptListener(OnTtOptListener listener) {
        this.listener = listener;
        return this;
    }

    /////////////////////////////////////////////////
    //////////////////////// Interface and Inner Class
    //////////////////////////////////////////

    // tab type which indicates what opt is supposing for TtOptPopupWindow currently.
    public class TabType {
        /**
         * Tabs are matched by switch on string content, so callers may pass these constants or
         * equal strings.
         */
        public static final String Down2Local = "Down2Local";
        public static final String Down2Device = "Down2Device";
        public static final String Add2FavorTracks = "Add2FavorTracks";
        public static final String Add2FavorAlbum = "Add2FavorAlbum";
        public static final String ShareTrack = "ShareTrack";
        public static final String ShareAlbum = "ShareAlbum";
        public static final String DeleteFromFavorTracks = "DeleteFromFavorTracks";
        public static final String DeleteFromFavorAlbums = "DeleteFromFavorAlbums";
        public static final String DeleteFromLocalDown = "DeleteFromLocalDown";
        public static final String DeleteFromRecentPlay = "DeleteFromRecentPlay";
    }

    /**
     * Keeps only the icon and label of each tab; the item root is reached only through the click
     * event.
     */
    private class ViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
    }

    /**
     * Each callback comes before a default step; returning true from it takes over that step.
     */
    public static interface OnTtOptListener {

        /**
         * 在执行{@link TabType tab类型}对应的操作前被调用
         * @param window {@link TtOptPopupWindow 此类}的实例,
         *               该对象不会为null
         * @param tab 执行的操作对应的{@linkplain TabType tab类型}
         * @return true表示由此回调自行处理该操作，此时默认操作不再执行，
         * {@linkplain OnTtOptListener#onHandleOptEnded} 方法也不会被调用； <br>
         * false表示继续执行默认操作
         */
        public boolean onHandleOptBefore(TtOptPopupWindow window, String tab);

        /**
         * 在发出执行{@link TabType tab类型}对应的操作请求后被调用
         * @param window {@link TtOptPopupWindow 此类}的实例,该对象不会为null
         * @param tab 执行的操作对应的{@linkplain TabType tab类型}
         * @param data 执行的操作对应的数据,一般即进行操作的数据对象,
         *             .eg,某首歌、某张专辑、某个列表中的多首歌增至下载
         *             {@link TabType#Down2Local}中data为对应的某首歌、
         *             多首歌的列表
         * @return true表示不执行默认的关闭操作（即不会dismiss）,
         * 需要时由调用者手动dismiss()； false表示执行默认的关闭操作
         */
        public boolean onHandleOptEnded(TtOptPopupWindow window, String tab, Object data);

        /**
         * 点击取消时被调用
         * @param window {@link TtOptPopupWindow 此类}的实例,该对象不会为null
         * @return  true点击取消后的需求由当前调用者处理,即默认的dismiss不再执行，
         *           false可执行默认退出流程(执行dismiss)
         */
        public boolean onCancelClick(TtOptPopupWindow window);
    }

}
