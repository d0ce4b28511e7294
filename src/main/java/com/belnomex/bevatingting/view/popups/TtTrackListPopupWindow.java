/*
 * Shows the current playlist in a bottom popup and keeps it in step with the app-wide audio
 * player. initContentView reads the tracks, builds the list and its header, and registers the
 * popup as an OnAudioPlayerListener. After that, the playlist and status callbacks refresh the
 * shared tracks field and redraw the rows. Tapping a row skips playback to that index, the remove
 * area deletes one track, and the clear action opens a TtAlertPopupWindow to confirm emptying the
 * playlist. show attaches a dismiss listener that unregisters the popup from the player.
 */
package com.belnomex.bevatingting.view.popups;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.string.StringUtils;
import com.gy.widget.popup.BaseBottomPopupWindow;

import java.util.List;

/**最下侧的弹出窗显示
 */
public class TtTrackListPopupWindow extends BaseBottomPopupWindow implements OnAudioPlayerListener {

    private TextView tvNum;
    private TextView tvClear;
    private TextView tvClose;
    private ListView mLvContent;
    private MAdapter mAdapter;

    /**
     * Shared by the adapter, the removal handler and the player callbacks. It may be null, in
     * which case the count and the header show zero.
     */
    private List<Track> tracks;
    private int textBlackColor;
    private int themeColor;

    public TtTrackListPopupWindow(Context context) {
        super(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The steps run in order: tracks are read before the adapter and the header use them, and the
     * player listener is registered last, once every view that the callbacks touch has been found.
     */
    @Override
    protected View initContentView() {
        // The adapter reads this field. It is fetched again after a removal here and when the
        // player reports a playlist change.
        tracks = BTApplication.getAudioPlayer().getPlayerList().getAllTracks();
        View rootV = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_track_list, null);

        tvNum = (TextView) rootV.findViewById(R.id.tv_num);
        tvClear = (TextView) rootV.findViewById(R.id.tv_clear);
        tvClose = (TextView) rootV.findViewById(R.id.tv_close);
        mLvContent = (ListView) rootV.findViewById(R.id.lv_content);

        // The dismiss handler below checks the enableBackgroundDarkWhileShown flag before it
        // unregisters from the player and restores alpha.
        enableBackgroundDarkWhileShown(true);

        mAdapter=new MAdapter();
        mLvContent.setDivider(TTConstants.getDrawable(mContext.get(), R.drawable.shap_track_list_divider));
        mLvContent.setDividerHeight(1);
        mLvContent.setVerticalScrollBarEnabled(false);
        mLvContent.setAdapter(mAdapter);

        mLvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the playlist index; this works because the
                // adapter lists getAllTracks in the same order.
                BTApplication.getAudioPlayer().skipToPosition(position);
            }
        });

        // The header is the track count followed by the 首 suffix; a null list counts as 0.
        tvNum.setText("" + (tracks == null ? 0 : tracks.size()) + "首");
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list popup closes before the confirmation opens. Cancel only closes the
                // alert; the right button clears the playlist through the player and then closes
                // the alert.
                dismiss();
                new TtAlertPopupWindow(mContext.get())
                        .setText("", "清空当前播放列表？", "取消", "清空")
                        .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                            @Override
                            public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                ttAlertPopupWindow.dismiss();
                            }

                            @Override
                            public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                BTApplication.getAudioPlayer().clearPlaylist();
                                ttAlertPopupWindow.dismiss();
                            }
                        }).enableKeyBackDismiss().show();
            }
        });
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Both colors are resolved once here and reused by getView for the current row and for all
        // other rows.
        textBlackColor = TTConstants.getColor(mContext.get(), R.color.text_color_black);
        themeColor=TTConstants.getColor(mContext.get(), R.color.theme_color);

        // This registration is paired with the removal in onDismissListener below.
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(this);
        return rootV;
    }

    /**
     * The tag holds the row position that getView writes on every bind, so a recycled row removes
     * the track it currently shows. After the removal the list is fetched again. If tracks remain,
     * the rows and the count are refreshed. If none remain, the player is stopped and the popup
     * closes.
     */
    private View.OnClickListener onItemRemoveClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BTApplication.getAudioPlayer().removeFromCurrentPlaylist((Integer) v.getTag(R.id.tag_key));
            tracks = BTApplication.getAudioPlayer().getPlayerList().getAllTracks();
            if(tracks!=null && tracks.size()>0){
                mAdapter.notifyDataSetChanged();
                tvNum.setText("" + (tracks == null ? 0 : tracks.size()) + "首");
            }else{
                BTApplication.getAudioPlayer().stop();
                dismiss();
            }
        }
    };

    @Override
    public void onMpdConnectSuccess(String mpdHost) {

    }

    @Override
    public void onMpdConnectFail(String mpdHost) {

    }

    @Override
    public void onReconnectMpd(String mpdHost) {

    }

    @Override
    public void onPlaylistChanged(PlayerList playlist, MediaStatus mediaStatus) {
        // The shared list is replaced before the count and the rows are redrawn, so getCount and
        // getItem read the new playlist.
        tracks = playlist.getAllTracks();
        tvNum.setText("" + (tracks == null ? 0 : tracks.size()) + "首");
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Status changes redraw the rows, so the highlight follows the current track. The track list
     * itself is not fetched again here.
     */
    @Override
    public void onStatusChanged(PlayerList playlist, MediaStatus mediaStatus) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 显示Track对应的层
     */
    private class MAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // getItem has no null check; it depends on ListView asking only for positions below
            // this count.
            return tracks==null?0:tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new row is inflated and its views are cached in a ViewHolder
            // stored as the row's tag, and a reused row takes that holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext.get()).inflate(R.layout.popup_track_list_track_item, parent, false);
                holder = new ViewHolder();
                holder.tvName= (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvArtist = (TextView) convertView.findViewById(R.id.tv_artist);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvLength= (TextView) convertView.findViewById(R.id.tv_length);
                holder.vRemove= convertView.findViewById(R.id.rlyt_remove);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Track track = (Track) getItem(position);

            String name = TextUtils.isEmpty(track.name)?"":track.name;
            String artist = TextUtils.isEmpty(track.singer)?"":track.singer;
            // Artist names longer than four characters are cut to four characters plus "...". For
            // example, "Beethoven" becomes "Beet...".
            if(artist.length()>4){
                artist = artist.substring(0, 4)+"...";
            }
            String timeStr = "";
            String sizeStr = "";
            // Duration and size arrive as strings. Each one that fails to parse stays blank.
            try {
                int duration = Integer.parseInt(track.duration);
                timeStr = StringUtils.formatTimeSecond(duration);
            }catch (Exception e){

            }
            try {
                int size = Integer.parseInt(track.size);
                sizeStr = StringUtils.formatFileSize(size);
            }catch (Exception e){

            }
            holder.tvName.setText(name);
            holder.tvArtist.setText(artist);
            holder.tvLength.setText(sizeStr);
            holder.tvTime.setText(timeStr);
            holder.vRemove.setTag(R.id.tag_key,position);
            holder.vRemove.setOnClickListener(onItemRemoveClick);

            // The row at the player's current position uses the theme color and every other row
            // uses black. Both branches set all four fields, because a recycled row keeps the
            // colors from its previous use.
            if(BTApplication.getAudioPlayer().getPlayerList().getCurrentPos()==position){
                holder.tvName.setTextColor(themeColor);
                holder.tvArtist.setTextColor(themeColor);
                holder.tvTime.setTextColor(themeColor);
                holder.tvLength.setTextColor(themeColor);
            }else{
                holder.tvName.setTextColor(textBlackColor);
                holder.tvArtist.setTextColor(textBlackColor);
                holder.tvTime.setTextColor(textBlackColor);
                holder.tvLength.setTextColor(textBlackColor);
            }

            return convertView;
        }

        private class ViewHolder{
            TextView tvName;
            TextView tvArtist;
            TextView tvTime;
            TextView tvLength;
            View vRemove;
        }
    }

    protected PopupWindow.OnDismissListener onDismissListener =new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Unregistering from the player and restoring alpha happen only while the flag is
            // true; after that the listener detaches itself.
            if(enableBackgroundDarkWhileShown) {
                BTApplication.getAudioPlayer().removeOnAudioPlayerListener(TtTrackListPopupWindow.this);
                setBackgroundAlpha(1.0f);
                setOnDismissListener(null);
            }
        }
    };

    @Override
    public void show() {
        super.show();
        // The listener is attached after super.show, on every show.
        setOnDismissListener(onDismissListener);
    }
}
