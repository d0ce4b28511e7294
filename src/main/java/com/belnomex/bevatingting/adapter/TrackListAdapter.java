/*
 * Supplies track rows to an Android AdapterView from a list of Track objects and reports taps on
 * each row's more button to an OnInnerViewClickListener by row position. getView builds or reuses
 * a row and its ViewHolder, then sets the last-row spacer, the batch-mode selection mark and the
 * position tag on the more button. It then hands off to bindViews, which sets the track's text and
 * colors. Selection is a list of row positions edited by selectItem, deselectItem, selectAll and
 * deselectAll, and the track passed to setPlayingTrack is drawn in the theme color. Rows are
 * recycled, so every per-row setting is written again on each bind.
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
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.gy.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends BaseAdapter {
    private boolean isBatchMode;

    /**
     * 0-adapter.getCount()-1
     */
    private List<Integer> selectedItem;

    private List<Track> data;

    /**
     * Height given to the last row's spacer; zero or less keeps every spacer at 0.
     */
    private int fillItemHeight;

    public void setFillItemHeight(int height) {
        fillItemHeight = height;
    }

    public void setOnInnerViewClickListener(OnInnerViewClickListener listener) {
        this.mListener = listener;
    }

    protected OnInnerViewClickListener mListener;
    private Track mPlayingItem;

    /**
     * Only stores the track; rows already on screen keep their old colors until the list is
     * redrawn.
     */
    public void setPlayingTrack(Track track) {
        this.mPlayingItem = track;
    }

    private View.OnClickListener mOnMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position comes from the tag getView writes on each bind, so a recycled row
                // reports the position it shows now, not the one it was created for.
                int position = (Integer) v.getTag(R.id.tag_key);
                mListener.onMoreClick(position);
            }
        }
    };

    public void setBatchMode(boolean isBatchMode){
        this.isBatchMode = isBatchMode;
    }

    /**
     * The live selection list, null until something is first selected.
     */
    public List<Integer> getselectedItem(){
        return selectedItem;
    }

    public void selectItem(int position){
        if(selectedItem == null){
            selectedItem = new ArrayList<>();
        }

        // A position already present ends the call with no change and no redraw.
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
                    // Removes by index i, the slot holding the matching position.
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
        // Ignored outside batch mode or with no data; with four tracks the selection becomes 0 to
        // 3, replacing whatever was there.
        if(isBatchMode && data != null){
            if(selectedItem == null){
                selectedItem = new ArrayList<>();
            }
            selectedItem.clear();
            for(int i=0; i<data.size(); i++){
                selectedItem.add(i);
            }
            notifyDataSetChanged();
        }
    }

    public void deselectAll(){
        if(selectedItem != null){
            selectedItem.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps a reference to the caller's list; both addData methods later append into that same
     * list object.
     */
    public void setData(List<Track> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addData(Track track) {
        // Creates the list on first use, so tracks can be added before setData is ever called.
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.add(track);
        notifyDataSetChanged();
    }

    public void addData(List<Track> tracks) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        // All tracks are appended with a single redraw; with 20 rows, adding 10 puts the new ones
        // at positions 20 to 29, and existing selected positions keep their meaning.
        this.data.addAll(tracks);
        notifyDataSetChanged();
    }

    public List<Track> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when there is no data or the position is past the end,
        // as with position 5 when there are 5 tracks.
        return data == null || data.size() <= position ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_tracklist, null);
            ViewHolder holder = new ViewHolder();

            holder.mIvBatch = (ImageView) convertView.findViewById(R.id.iv_item_batch);
            holder.mTvName = (TextView) convertView.findViewById(R.id.tv_item_name);
            holder.mTvSource = (TextView) convertView.findViewById(R.id.tv_item_source);
            holder.mTvLength = (TextView) convertView.findViewById(R.id.tv_item_length);
            holder.mTvSize = (TextView) convertView.findViewById(R.id.tv_item_size);
            holder.mTvState = (TextView) convertView.findViewById(R.id.tv_item_state);

            holder.mVHolder = convertView.findViewById(R.id.v_holder);
            holder.mVHolder.setOnClickListener(onClickListener);

            holder.mVMore = convertView.findViewById(R.id.rlyt_item_more);
            holder.mVMore.setOnClickListener(mOnMoreClickListener);

            // Makes the row root non-focusable so that the list, not the row view, handles item
            // focus and clicks.
            convertView.setFocusable(false);
            convertView.setTag(holder);
        }

        // Read after the branch so new and recycled rows take the same path from here on.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // With 10 tracks, the spacer at position 9 gets the fill height and positions 0 to 8 are
        // set back to 0, clearing any height a recycled row carried over.
        if (fillItemHeight > 0 && position == getCount() - 1) {
            ViewGroup.LayoutParams lp = holder.mVHolder.getLayoutParams();
            lp.height = fillItemHeight;
            holder.mVHolder.setLayoutParams(lp);
        }else{
            ViewGroup.LayoutParams lp = holder.mVHolder.getLayoutParams();
            lp.height = 0;
            holder.mVHolder.setLayoutParams(lp);
        }

        // In batch mode the whole more area is hidden, so it cannot be tapped while rows are being
        // selected.
        if(isBatchMode){
            holder.mIvBatch.setVisibility(View.VISIBLE);
            holder.mVMore.setVisibility(View.GONE);
            if(selectedItem != null && selectedItem.contains(position)){
                holder.mIvBatch.setImageResource(R.mipmap.img_tracklist_item_selected);
            }else{
                holder.mIvBatch.setImageResource(R.mipmap.img_tracklist_item_unselected);
            }
        }else{
            holder.mVMore.setVisibility(View.VISIBLE);
            holder.mIvBatch.setVisibility(View.GONE);
        }

        // The state label is hidden on every bind before bindViews runs, so an overriding
        // bindViews starts from a hidden label.
        holder.mTvState.setVisibility(View.GONE);
        // Written on each bind for mOnMoreClickListener to read back.
        holder.mVMore.setTag(R.id.tag_key, position);
        bindViews(holder, position);
        return convertView;
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };


    /**
     * Overridable per-row binding; it draws nothing when data is empty and otherwise reads the
     * track at this position directly.
     */
    protected void bindViews(ViewHolder holder, int position) {
        if (data != null && data.size() > 0) {
            Track track = data.get(position);

            // The playing track is matched by id rather than by object, so a track from a reloaded
            // list with the same id is still highlighted; other rows are reset to black and gray
            // because a recycled row may still hold the highlight.
            if (mPlayingItem != null && mPlayingItem.id.equals(track.id)) {
                int colorLightTheme = TTConstants.getColor(holder.mTvName.getContext(), R.color.theme_color);
                holder.mTvName.setTextColor(colorLightTheme);
                holder.mTvSource.setTextColor(colorLightTheme);
                holder.mTvLength.setTextColor(colorLightTheme);
                holder.mTvSize.setTextColor(colorLightTheme);
            } else {
                int colorTextBlack = TTConstants.getColor(holder.mTvName.getContext(), R.color.text_color_black);
                int colorTextGray = TTConstants.getColor(holder.mTvName.getContext(), R.color.text_color_gray);
                holder.mTvName.setTextColor(colorTextBlack);
                holder.mTvSource.setTextColor(colorTextGray);
                holder.mTvLength.setTextColor(colorTextGray);
                holder.mTvSize.setTextColor(colorTextGray);
            }

            String singer = track.singer;
            if (TextUtils.isEmpty(singer)) {
                singer = "佚名";
            }

            // Names longer than nine characters are cut to nine plus "...", so a 12-character name
            // shows its first 9 characters and then the ellipsis; a 9-character name is left
            // whole.
            if (singer.length() > 9) {
                singer = singer.substring(0, 9) + "...";
            }

            holder.mTvName.setText(track.name);
            holder.mTvSource.setText(singer);
            int duration = 0;
            int size = 0;
            // Each value is parsed on its own, so one that fails does not hide the other.
            try {
                duration = Integer.parseInt(track.duration);
            } catch (Exception e) {
                // unparsable values are shown as zero
            }
            try {
                size = Integer.parseInt(track.size);
            } catch (Exception e) {
                // unparsable values are shown as zero
            }
            // A value that failed to parse is still 0 here and goes through the formatter as 0.
            holder.mTvLength.setText(StringUtils.formatTimeSecond(duration));
            holder.mTvSize.setText(StringUtils.formatFileSize(size));
        }

    }

    /**
     * onMoreClick receives the row position, which indexes the list returned by getData.
     */
    public interface OnInnerViewClickListener {
        void onMoreClick(int position);
    }

    /**
     * Stored in each row's tag so getView reaches the row's views without looking them up again.
     */
    class ViewHolder {
        public ImageView mIvBatch; //管理编辑时可选视图
        public View mVMore;
        public TextView mTvName;
        public TextView mTvSource;
        public TextView mTvLength;
        public TextView mTvSize;
        public TextView mTvState;
        public View mVHolder;
    }

}
