/*
 * Supplies playlist rows to an Android AdapterView from a list of Playlist objects, with an
 * optional batch mode in which rows show a selection mark in place of the more icon. Selection is
 * held as a list of row positions: selectItem, deselectItem, selectAll and deselectAll edit it,
 * and getView reads it when drawing each row. A spacer view in the last row can be stretched to a
 * set height, and cover images load through the application's shared image loader.
 */
package com.belnomex.bevatingting.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.gy.utils.img.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsAdapter extends BaseAdapter {
    private List<Playlist> playlists;

    private boolean isBatchMode;

    /**
     * 0-adapter.getCount()-1
     */
    private List<Integer> selectedItem;

    /**
     * Height given to the spacer in the last row only; zero or less leaves every spacer collapsed.
     */
    private int fillItemHeight;

    public void setFillItemHeight(int height) {
        fillItemHeight = height;
    }

    /**
     * Keeps the caller's list itself rather than a copy and redraws; selected positions are left
     * as they were.
     */
    public void setData(List<Playlist> data) {
        this.playlists = data;
        notifyDataSetChanged();
    }

    public List getData() {
        return playlists;
    }

    /**
     * Only stores the flag, so rows switch icons the next time the list is redrawn.
     */
    public void setBatchMode(boolean isBatchMode){
        this.isBatchMode = isBatchMode;
    }

    /**
     * Returns the adapter's own list, so a caller who edits it changes the selection; it stays
     * null until selectItem or selectAll first creates it.
     */
    public List<Integer> getselectedItem(){
        return selectedItem;
    }

    public void selectItem(int position){
        if(selectedItem == null){
            selectedItem = new ArrayList<>();
        }

        // This scan keeps each position in the list at most once, and a repeated call returns
        // without a redraw.
        for(int i=0; i<selectedItem.size(); i++){
            if(selectedItem.get(i).intValue() == position){
                return;
            }
        }

        selectedItem.add(position);
        notifyDataSetChanged();
    }

    public void deselectItem(int position){
        if(selectedItem != null){
            for(int i=0; i<selectedItem.size(); i++){
                if(selectedItem.get(i).intValue() == position){
                    // remove is called with the index i rather than the position value, so the
                    // entry at that index is the one removed.
                    selectedItem.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public boolean isItemSelected(int postion){
        if(selectedItem != null){
            for(int selectedPos : selectedItem){
                if(selectedPos == postion){
                    return true;
                }
            }
        }
        return false;
    }

    public void selectAll(){
        // Does nothing outside batch mode or before data is set; with three playlists the list
        // becomes 0, 1, 2.
        if(isBatchMode && playlists != null){
            if(selectedItem == null){
                selectedItem = new ArrayList<>();
            }
            selectedItem.clear();
            for(int i=0; i<playlists.size(); i++){
                selectedItem.add(i);
            }
            notifyDataSetChanged();
        }
    }

    public void deselectAll(){
        // A selection list that was never created stays null and no redraw happens.
        if(selectedItem != null){
            selectedItem.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public Object getItem(int i) {
        return playlists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_playlist, viewGroup, false);
            vh = new ViewHolder();
            vh.ivBatch = (ImageView) view.findViewById(R.id.cb_item_batch);
            vh.ivCover = (ImageView) view.findViewById(R.id.iv_item_icon);
            vh.tvName = (TextView) view.findViewById(R.id.tv_item_name);
            vh.tvNum = (TextView) view.findViewById(R.id.tv_item_number);
            vh.tvCount = (TextView) view.findViewById(R.id.tv_item_clickCount);
            vh.ivMore = (ImageView) view.findViewById(R.id.iv_item_more);
            vh.vHolder = view.findViewById(R.id.v_holder);
            vh.vHolder.setOnClickListener(onClickListener);

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // Recycled rows may still carry the fill height from an earlier last row, so every other
        // row resets the spacer to 0; with five rows and a fill height of 120, only position 4
        // gets a 120-pixel spacer.
        if (fillItemHeight > 0 && position == getCount() - 1) {
            ViewGroup.LayoutParams lp = vh.vHolder.getLayoutParams();
            lp.height = fillItemHeight;
            vh.vHolder.setLayoutParams(lp);
        }else{
            ViewGroup.LayoutParams lp = vh.vHolder.getLayoutParams();
            lp.height = 0;
            vh.vHolder.setLayoutParams(lp);
        }

        if(isBatchMode){
            vh.ivBatch.setVisibility(View.VISIBLE);
            vh.ivMore.setVisibility(View.GONE);
            // The mark shows whether this row's position is in the selection list.
            if(selectedItem != null && selectedItem.contains(position)){
                vh.ivBatch.setImageResource(R.mipmap.img_tracklist_item_selected);
            }else{
                vh.ivBatch.setImageResource(R.mipmap.img_tracklist_item_unselected);
            }
        }else{
            vh.ivMore.setVisibility(View.VISIBLE);
            vh.ivBatch.setVisibility(View.GONE);
        }

        Playlist playlist = (Playlist) getItem(position);
        ImageLoaderUtils loaderUtils = BTApplication.getImageLoader();
        loaderUtils.displayImage(playlist.picUrl,vh.ivCover);
        vh.tvName.setText(playlist.name +"");
        // An empty creator or the literal text "null" falls back to a fixed label.
        vh.tvNum.setText((TextUtils.isEmpty(playlist.creator) || "null".equals(playlist.creator)) ?
                "示例网" : playlist.creator);

        return view;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    private class ViewHolder {
        ImageView ivBatch; //管理编辑时可选视图
        ImageView ivCover;
        TextView tvName;
        TextView tvNum;
        TextView tvCount;
        ImageView ivMore;
        public View vHolder;
    }

}
