/*
 * Routes navigation to the app's screens through static methods that each pass their arguments on
 * to the target activity's startSelf. List arguments are copied into new ArrayLists first, except
 * that a null program list for the live player stays null. Recommendation clicks go through
 * startRecActivity, which parses the url with RecUrl and picks a screen by its type. For song and
 * scene links it instead loads tracks over HTTP, and the shared playTracks listener starts
 * playback and opens the player once they arrive.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.live.Program;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.belnomex.bevatingting.beans.recommend.RecUrl;
import com.belnomex.bevatingting.beans.recommend.SubRecommend;
import com.belnomex.bevatingting.http.TtDataUtils;
import com.gy.utils.http.OnRequestListener;
import com.gy.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one way into the app's screens: each starter hands on to the activity's own startSelf.
 * Links inside "bevatt://" urls carry the target's id in the parameter "id".
 */
public final class ActivityStarter {
    private static final String TAG = "ActivityStarter";
    /**
     * Name of the url parameter read in startRecActivity to get the target's id.
     */
    public static final String Param_Id = "id";

    /**
     * Private so no instance can be made from outside; all members are static.
     */
    private ActivityStarter() {
    }

    public static void startHomeActivity(Context context) {
        HomeActivity.startSelf(context);
    }

    public static void startHomeActivity(Context context, String extra) {
        HomeActivity.startSelf(context, extra);
    }

    public static void startSplashActivity(Context context) {
        SplashActivity.startSelf(context);
    }

    public static void startSplashActivity(Context context, String extra) {
        SplashActivity.startSelf(context, extra);
    }

    public static void startPlayerActivity(Context context) {
        PlayerActivity.startSelf(context);
    }

    public static void startChatActivity(Context context) {
        ChatActivity.startSelf(context);
    }

    public static void startChatMemeberActivity(Context context, ChatGroup chatGroup) {
        ChatMemeberActivity.startSelf(context, chatGroup);
    }

    public static void startAlbumDetailActivity(Context context, String name, String id) {
        AlbumDetailActivity.startSelf(context, name, id);
    }

    public static void startAnchorDetailActivity(Context context, String name, String id) {
        AnchorDetailActivity.startSelf(context, name, id);
    }

    public static void startProductActivity(Context context, String name, String id) {
        ProductActivity.startSelf(context, name, id);
    }

    public static void startBatchTrackActivity(Context context, Class<?> page, List<Track> tracks, List<String> tabs) {
        // The page is passed by its simple class name and the tracks are copied into an ArrayList.
        // A null tracks list throws here, before the activity is started.
        BatchTrackActivity.startSelf(context, page.getSimpleName(), new ArrayList<Track>(tracks), tabs);
    }

    public static void startBatchAlbumActivity(Context context, Class<?> page, List<Playlist> playlists, List<String> tabs) {
        // As with the track batch: the page's simple class name is passed, the playlists are
        // copied, and a null playlist list throws.
        BatchAlbumActivity.startSelf(context, page.getSimpleName(), new ArrayList<Playlist>(playlists), tabs);
    }

    public static void startBevaBtBabyConnectActivity(Context context, int type) {
        BevaBtBabyConnectActivity.startSelf(context, type);
    }

    public static void startDownloadActivity(Context context) {
        DownloadActivity.startSelf(context);
    }

    public static void startFavorActivity(Context context) {
        FavorActivity.startSelf(context);
    }

    public static void startRecentPlayActivity(Context context) {
        RecentPlayActivity.startSelf(context);
    }

    public static void startSettingsActivity(Context context) {
        SettingsActivity.startSelf(context);
    }

    public static void startTtAboutActivity(Context context) {
        TtAboutActivity.startSelf(context);
    }

    public static void startSearchActivity(Context context) {
        SearchActivity.startSelf(context);
    }

    public static void startGameActivity(Context context) {
        GameActivity.startSelf(context);
    }

    public static void startLivePlayerActivity(Context context, boolean joinLive, List<Program> programs) {
        // Null is passed on as null rather than going through the ArrayList copy, which would
        // throw on it.
        LivePlayerActivity.startSelf(context, joinLive, programs == null ? null : new ArrayList<Program>(programs));
    }

    public static void startWebActivity(Context context, String title, String url, String picUrl) {
        WebActivity.startSelf(context, title, url, picUrl);
    }

    /**
     * Opens a recommendation; a null one does nothing.
     */
    public static void startRecActivity(Context context, SubRecommend subRecommend) {
        if (subRecommend == null) {
            return;
        }
        // The title wins when set; a null or empty title falls back to the name, so title "" and
        // name "Bedtime" gives "Bedtime".
        String name = TextUtils.isEmpty(subRecommend.title) ? subRecommend.name : subRecommend.title;
        startRecActivity(context, name, subRecommend.url, subRecommend.picUrl);
    }

    /**
     * Opens a recommendation by its url: web links in WebActivity, "bevatt://" album, anchor and
     * product category links in their screens, a song link plays the track, a scene link its tag's
     * tracks. Other links do nothing.
     */
    public static void startRecActivity(final Context context, String name, String url, String picUrl) {
        RecUrl recUrl = new RecUrl(url);
        // id is null when the url has no parameter map or no "id" entry; each id-based case below
        // then does nothing.
        String id = recUrl.params == null ? null : recUrl.params.get(Param_Id);
        LogUtils.d(TAG, "startRecActivity:" + url);
        switch (recUrl.recType) {
            case RecUrl.RecType.Web:
                // Web links keep the whole url and the picture, while the other cases use only the
                // id.
                startWebActivity(context, name, url, picUrl);
                break;
            case RecUrl.RecType.Album:
                if (!TextUtils.isEmpty(id)) {
                    startAlbumDetailActivity(context, name, id);
                }
                break;
            case RecUrl.RecType.Anchor:
                if (!TextUtils.isEmpty(id)) {
                    startAnchorDetailActivity(context, name, id);
                }
                break;
            case RecUrl.RecType.ProductCat:
                if (!TextUtils.isEmpty(id)) {
                    startProductActivity(context, name, id);
                }
                break;
            case RecUrl.RecType.Track:
                if (!TextUtils.isEmpty(id)) {
                    // Loads the one track by id asynchronously; playback starts only in the
                    // listener's onResponse, so nothing is played if the request fails.
                    TtDataUtils.tracksByIds(Collections.singletonList(id), playTracks(context));
                }
                break;
            case RecUrl.RecType.Scene:
                // The scene's id is a tag id: its tracks are played, as the content library's
                // scene tiles do.
                if (!TextUtils.isEmpty(id)) {
                    // Fills the configured tracks-by-tag template with the tag id, offset 0 and
                    // count 60. For example, id "12" replaces {tagId} with 12 and asks for 60
                    // tracks from the start.
                    String tagUrl = BTApplication.getTtUrlConfig().tracksByTag.replace("{tagId}", id)
                            .replace("{start}", "0").replace("{num}", "60");
                    // The response is parsed into Tracks and handed to the same playTracks
                    // listener as a song link.
                    BTApplication.getHttpUtils().getObject(tagUrl, Tracks.class, playTracks(context));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plays the loaded tracks from the first and opens the player.
     */
    private static OnRequestListener<Tracks> playTracks(final Context context) {
        // A new listener is made per request and keeps the context, so the player can be opened
        // from the callback.
        return new OnRequestListener<Tracks>() {
            @Override
            public void onResponse(String requestUrl, Tracks tracks) {
                // A null or empty track list is ignored: no playback and no player screen.
                if (tracks != null && tracks.tracks != null && !tracks.tracks.isEmpty()) {
                    AudioPlayer.getInstance().play(tracks.tracks, 0);
                    startPlayerActivity(context);
                }
            }

            @Override
            public void onError(String error) {
                // Failures are only logged; no screen is opened.
                LogUtils.e(TAG, "rec tracks not loaded: " + error);
            }
        };
    }
}
