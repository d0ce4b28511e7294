/*
 * Connects the app's audio player to a car head unit through the SmartDeviceLink proxy inherited
 * from BaseAppLinkService. It answers head-unit callbacks (HMI status, voice commands, soft and
 * hardware buttons, choice-set picks, file uploads) and turns them into calls on
 * BTApplication.getAudioPlayer(). Screen work goes through mHandler: track changes queue a
 * buffering screen, player status changes queue the full track screen with a media clock, and
 * playlist selection queues loading of recommended playlists from preferences or the network and
 * building of a choice set. One soft-button vector is built on the first HMI_FULL, then edited for
 * highlight, play/pause and favorite state and resent with each show. RPCs take the running
 * correlationID, while file uploads are given fixed IDs that onPutFileResponse compares with the
 * response's correlation ID.
 */
package com.belnomex.bevatingting.fute;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.fute.FutePlaylist;
import com.belnomex.bevatingting.beans.fute.FutePlaylists;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.http.TtDataUtils;
import com.belnomex.fute.BaseAppLinkService;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.constants.AppConstants;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.http.OnRequestListener;
import com.gy.utils.log.LogUtils;
import com.gy.utils.wifi.WifiUtils;
import com.smartdevicelink.exception.SdlException;
import com.smartdevicelink.proxy.TTSChunkFactory;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.GetVehicleDataResponse;
import com.smartdevicelink.proxy.rpc.Image;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;
import com.smartdevicelink.proxy.rpc.PutFileResponse;
import com.smartdevicelink.proxy.rpc.SendLocation;
import com.smartdevicelink.proxy.rpc.SendLocationResponse;
import com.smartdevicelink.proxy.rpc.SetGlobalProperties;
import com.smartdevicelink.proxy.rpc.SetMediaClockTimer;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.StartTime;
import com.smartdevicelink.proxy.rpc.TTSChunk;
import com.smartdevicelink.proxy.rpc.VrHelpItem;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.ImageType;
import com.smartdevicelink.proxy.rpc.enums.InteractionMode;
import com.smartdevicelink.proxy.rpc.enums.SdlDisconnectedReason;
import com.smartdevicelink.proxy.rpc.enums.SoftButtonType;
import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;
import com.smartdevicelink.proxy.rpc.enums.SystemAction;
import com.smartdevicelink.proxy.rpc.enums.TextAlignment;
import com.smartdevicelink.proxy.rpc.enums.TriggerSource;
import com.smartdevicelink.proxy.rpc.enums.UpdateMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Android service whose running instance is published through getInstance; the static flags below
 * outlive the instance, and isAppConnected is reset in onDestroy.
 */
public class AppLinkService extends BaseAppLinkService {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running.
     */
    private static AppLinkService mInstance = null;

    public static AppLinkService getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops queued screen and choice-set messages so the handler does not send to the proxy
        // after the service is gone.
        mHandler.removeMessages(MSG_UPDATE_SCREEN_SONG_INFO);
        mHandler.removeMessages(MSG_SHOW_SONG_INFO);
        mHandler.removeMessages(MSG_INIT_CHOICE_SET);
        mInstance = null;
        // isAppConnected is static, so without this reset it would carry into the next service
        // instance and skip the first-connection work in onOnHMIStatus.
        isAppConnected = false;
    }

    /**
     * 车机是否曾处于HMI_BACKGROUND状态
     */
    private static boolean isHMIBackground = false;
    /**
     * True from the first HMI_FULL handled until the next HMI_NONE, proxy close or destroy; it
     * gates the one-time lock screen and player start in HMI_FULL and whether NOT_AUDIBLE records
     * an interruption.
     */
    private static boolean isAppConnected = false;

    /**
     * Running correlation ID; each RPC sent with it takes the current value and increments it,
     * starting at 100.
     */
    private int correlationID = 100;
    /**
     * Fixed IDs handed to sendFileToSdl for the icon, track cover and playlist-chooser cover
     * uploads; onPutFileResponse compares them with the response correlation ID to tell which
     * upload finished.
     */
    private int putFileIconID = 22;
    private int putCoverID = 23;
    private int putChooseCoverID = 24;

    private String iconFileName = "icon.png";//应用图片

    /** 是否有待显示的图片 */
    private boolean mPicToShow = false;
    /**
     * Asset paths of the last uploaded chooser and track covers; the head-unit file name for each
     * is the string form of the path's hashCode, so later Image values are rebuilt from these
     * fields.
     */
    private String mChooseCoverName =null;
    private String mCoverName = null;
    /**
     * Bundled covers picked from by displayImage; the track's picture URL only seeds the pick and
     * is not itself uploaded.
     */
    private final String[] defaultCovers = new String[]{
            "fute_cover/cover_11.jpg",
            "fute_cover/cover_22.jpg",
            "fute_cover/cover_33.jpg",
            "fute_cover/cover_44.jpg",
            "fute_cover/cover_55.jpg",
            "fute_cover/cover_66.jpg"
    };

    /**
     * Soft buttons sent with every show; the same vector is edited in place for highlights,
     * play/pause and favorite state, so its order matters: in the non-graphic layout index 1 holds
     * the play/pause button.
     */
    private Vector<SoftButton> mCommonSoftbutton = null;
    /**
     * Choices for the recommended-playlist set; created empty in initButtons and refilled by
     * initChoiceSet.
     */
    private Vector<Choice> mMusicChoiceSet = null;

    /**
     * Reloaded from the database and download manager on each HMI_FULL by initTracks; favTracks is
     * also reloaded after each favorite change.
     */
    private List<Track> favTracks;
    private List<Track> recentPlayTracks;
    private List<Track> downloadedTracks;
    /**
     * Recommended playlists from the server or the preference cache under fute_rec_data; their
     * order defines the choice IDs 1031 upward.
     */
    private FutePlaylists futePlaylists;

    /**
     * True until the first HMI status of a connection is handled and set back in onProxyClosed, so
     * the icon upload and graphics check run once per connection.
     */
    private boolean firstHMINone = true;

    /**
     * Handler message codes; queuing through mHandler lets later messages cancel pending ones of
     * the same kind.
     */
    private final static int MSG_UPDATE_SCREEN_SONG_INFO = 1;
    private final static int MSG_SHOW_SONG_INFO = 2;
    private final static int MSG_INIT_CHOICE_SET = 3;
    private final static int MSG_UPDATE_AUDIO_STATE = 4;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SCREEN_SONG_INFO:
                    // Collapses repeated requests: further queued copies are dropped, since this
                    // run shows the current track anyway.
                    mHandler.removeMessages(MSG_UPDATE_SCREEN_SONG_INFO);
                    updateScreenSongInfo();
                    break;
                case MSG_SHOW_SONG_INFO:
                    // The full track screen supersedes the buffering screen, so a pending
                    // buffering update is cancelled to keep it from overwriting the clock and
                    // status shown here.
                    mHandler.removeMessages(MSG_UPDATE_SCREEN_SONG_INFO);
                    mHandler.removeMessages(MSG_SHOW_SONG_INFO);
                    showSongInfo();
                    break;
                case MSG_INIT_CHOICE_SET:
                    // Recommended playlists need the network; without it the user only hears a
                    // prompt and no chooser opens.
                    if (!BTApplication.getWifiUtils().isNetworkConnected()) {
                        voicePump("网络不可用", null);
                        return;
                    }
                    mHandler.removeMessages(MSG_INIT_CHOICE_SET);
                    //show image
                    if (isGen3) {
                        final AssetManager am = AppLinkService.this.getResources().getAssets();
                        mPicToShow = true;
                        mChooseCoverName = "fute_cover/cover_77.jpg";
                        sendFileToSdl(am, mChooseCoverName, putChooseCoverID, "" + mChooseCoverName.hashCode());
                    }
                    // An empty in-memory list falls back to the JSON cached in preferences, so a
                    // later press can build the choice set without a request.
                    if (futePlaylists == null || futePlaylists.plists == null || futePlaylists.plists.size() <= 0) {
                        final String futeRecData = BTApplication.getPreferenceUtils().getStr("fute_rec_data");
                        if (!TextUtils.isEmpty(futeRecData)) {
                            futePlaylists = (FutePlaylists) BTApplication.getHttpUtils().jsonStr2Object(FutePlaylists.class, futeRecData);
                        }
                    }

                    // 获取推荐专辑 更新专辑Choice
                    if (futePlaylists != null && futePlaylists.plists != null && futePlaylists.plists.size() > 0) {
                        LogUtils.d("dev.applink", "Handler : data already exist ");
                        initChoiceSet();
                    } else {
                        TtUrlConfig urlConfig = BTApplication.getTtUrlConfig();
                        // Without a URL config nothing is requested and no chooser is shown.
                        if (urlConfig != null) {
                            // Requests eight playlists, matching the eight choice IDs 1031 to 1038
                            // that onPerformInteractionResponse maps to list indexes.
                            String futeRecPlistUrl = urlConfig.plistsForCar.replace("{num}", "8");
                            LogUtils.d("dev.applink", "Handler : fetch data " + futeRecPlistUrl);
                            BTApplication.getHttpUtils().getObject(futeRecPlistUrl, FutePlaylists.class, new OnRequestListener() {
                                @Override
                                public void onResponse(String s, Object o) {
                                    // On success the result is kept in memory, shown as choices
                                    // and saved as JSON for the cache read above.
                                    futePlaylists = (FutePlaylists) o;
                                    LogUtils.d("dev.applink", "Handler : fetched data ");
                                    initChoiceSet();
                                    BTApplication.getPreferenceUtils().saveStr("fute_rec_data", BTApplication.getHttpUtils().object2JsonStr(o));
                                }

                                @Override
                                public void onError(String s) {
                                    // A failed request only logs; futePlaylists stays empty, so
                                    // the next press requests again.
                                    LogUtils.d("dev.applink", "Handler : fetch data error ");
                                }
                            });

                        }
                    }
                    break;
                case MSG_UPDATE_AUDIO_STATE:
                    // Queued twice after leaving HMI_BACKGROUND, once at once and once after 3000
                    // ms, to refresh the player status.
                    BTApplication.getAudioPlayer().updatePlayerStatus();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Starts playList at posInList and names it; the name decides which soft button showSongInfo
     * and updateScreenSongInfo highlight and is the status text while playing. The screen update
     * is queued through the handler, not run inline.
     */
    public void play(List<Track> playList, int posInList, String listName){
        BTApplication.getAudioPlayer().play(playList, posInList);
        BTApplication.getAudioPlayer().getPlayerList().setName(listName);
        mHandler.sendEmptyMessage(MSG_UPDATE_SCREEN_SONG_INFO);
    }
    /**
     * Moves to the neighbouring track and queues the buffering screen; the full track screen comes
     * later from onStatusChanged.
     */
    public void playNext(){
        BTApplication.getAudioPlayer().next();
        mHandler.sendEmptyMessage(MSG_UPDATE_SCREEN_SONG_INFO);
    }
    public void playPrev(){
        BTApplication.getAudioPlayer().prev();
        mHandler.sendEmptyMessage(MSG_UPDATE_SCREEN_SONG_INFO);
    }
    /**
     * Thin wrappers over the shared player; they do not touch the head-unit screen, which is
     * refreshed from the player listener.
     */
    public void startMediaPlayer(){
        BTApplication.getAudioPlayer().play();
    }
    public void pauseMediaPlayer(){
        BTApplication.getAudioPlayer().pause();
    }
    public void playOrPauseMediaPlayer(){
        BTApplication.getAudioPlayer().playOrPause();
    }

    /**
     * downloadedTracks is built by initTracks on HMI_FULL, so an HMI_FULL must have been handled
     * first; unlike the other sources no network check is made.
     */
    private void playDownloadTracks() {
        if (downloadedTracks.size() <= 0) {
            voicePump("没有本地音乐", null);
        } else {
            play(downloadedTracks, 0, "我的下载");
            showHighlighted(HighLight_LocalBtn);
        }
    }
    private void playFavTracks() {
        // Connectivity is checked before the list, so an offline user hears 网络不可用 even when
        // favorites exist.
        if (!BTApplication.getWifiUtils().isNetworkConnected()) {
            voicePump("网络不可用", null);
        } else if (favTracks != null && favTracks.size() > 0) {
            play(favTracks, 0, "我的收藏");
            showHighlighted(HighLight_CollectBtn);
        } else {
            voicePump("没有收藏音乐", null);
        }
    }
    private void playRecentPlayTracks() {
        // Same order of checks as playFavTracks: network first, then a non-empty recent list.
        if (!BTApplication.getWifiUtils().isNetworkConnected()) {
            voicePump("网络不可用", null);
        } else if (recentPlayTracks != null && recentPlayTracks.size() > 0) {
            play(recentPlayTracks, 0, "最近播放");
            showHighlighted(HighLight_RecentPlayBtn);
        } else {
            voicePump("没有最近播放音乐", null);
        }
    }

    /**
     * Swaps 收藏 for 取消收藏 in the shared buttons, stores the track, confirms by voice, resends the
     * buttons and reloads favTracks so 我的收藏 plays the updated list.
     */
    private void addCurrentTrack2FavList() {
        Track favTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
        if (favTrack == null) {
            voicePump("沒有可收藏节目", null);
        } else {
            mCommonSoftbutton.remove(favoritebutton);
            mCommonSoftbutton.add(unfavoritebutton);
            BTApplication.getDBHelper().insertOrReplace("Table_Favor_Tracks", favTrack);
            voicePump("收藏成功", null);
            try {
                mSdlProxy.show(null, null, null, null, null, mCommonSoftbutton, null, null,
                        correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }
            favTracks = BTApplication.getDBHelper().query(Track.class, "select * from Table_Favor_Tracks", null);
        }
    }
    /**
     * Mirror of addCurrentTrack2FavList, deleting by track id; with no current track it does
     * nothing and says nothing.
     */
    private void removeCurrentTrackFromFavList() {
        Track unFavTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
        if (unFavTrack != null) {
            BTApplication.getDBHelper().delete("Table_Favor_Tracks", "id=?", new String[]{unFavTrack.id});
            voicePump("取消收藏成功", null);
            mCommonSoftbutton.remove(unfavoritebutton);
            mCommonSoftbutton.add(favoritebutton);
            try {
                mSdlProxy.show(null, null, null, null, null, mCommonSoftbutton, null, null,
                        correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }
            favTracks = BTApplication.getDBHelper().query(Track.class, "select * from Table_Favor_Tracks", null);
        }
    }
    /**
     * Read from the display capabilities on the first HMI status of a connection, before
     * initButtons runs in the HMI_FULL branch of the same call, because buildTrackSoftButton
     * chooses its layout from it.
     */
    private boolean isGen3 = false; //车机是否支持图片显示
    /**
     * Reloads the three source lists; downloads whose bean gives no Track are skipped.
     */
    private void initTracks() {
        favTracks = BTApplication.getDBHelper().query(Track.class, "select * from Table_Favor_Tracks", null);
        recentPlayTracks = BTApplication.getDBHelper().query(Track.class, "select * from Table_RecentPlay_Tracks", null);
        List<DownloadBean> downloadBeens = BTApplication.getDownloadManager().getFinishedList();
        downloadedTracks = new ArrayList<>();
        for (DownloadBean downloadBean : downloadBeens){
            Track track = DownloadActivity.getTrack(downloadBean);
            if (track != null) {
                downloadedTracks.add(track);
            }
        }
    }

    /**
     * Command IDs registered with addCommand and dispatched in onOnCommand; there CMD_ID_FAVORITES
     * and CMD_ID_RECENTPLAY both play recent tracks.
     */
    static final private int CMD_ID_RECENTPLAY = 1007;// 最近播放
    static final private int CMD_ID_FAVORITES = 1012;// 最近播放
    static final private int CMD_ID_MYCOLLECTION = 1008;// 我的收藏
    static final private int CMD_ID_UNFAVORITE = 1009;// 取消收藏
    static final private int CMD_ID_PLAYLISTS = 1013;//精选
    static final private int CMD_ID_LOCAL = 1014;//我的下载
    static final private int CMD_ID_ADDFAVORITE = 1017;//收藏
    static final private int CMD_ID_SONGINFO = 1018;//节目信息
    static final private int CMD_ID_NEWAGE = 1019;

    /**
     * Soft button IDs, reported back as the custom button name in onOnButtonPress;
     * CHS_ID_PLAYLISTS is the interaction choice set ID, not a button.
     */
    final static private int BTN_ID_LOCAL = 1027;// 本地
    final static private int BTN_ID_MYCOLLECTION = 1028;// 我的收藏
    final static private int BTN_ID_RECENTPLAY = 1029;// 最近
    final static private int BTN_ID_FAVORITE = 1313;// 添加收藏
    final static private int BTN_ID_UNFAVORITE = 1316;// 取消收藏
    final static private int BTN_ID_PLAYLISTS = 1024;//精选
    final static private int CHS_ID_PLAYLISTS = 1041;//精选专辑列表
    final static private int BTN_ID_PLAY = 1022;//播放
    final static private int BTN_ID_PAUSE = 1025;// 暂停

    private SoftButton listbutton;
    private SoftButton localbutton;
    private SoftButton mycollectionbutton;
    private SoftButton recentplaybutton;
    private SoftButton favoritebutton;
    private SoftButton unfavoritebutton;
    private SoftButton playbutton;
    private SoftButton pausebutton;
    /**
     * Highlight states for showHighlighted; only the four playlist-source buttons take part, and
     * any other value leaves their flags as they were.
     */
    final private int HighLight_ListBtn = 0;
    final private int HighLight_LocalBtn = 2;
    final private int HighLight_CollectBtn = 3;
    final private int HighLight_RecentPlayBtn = 4;
    final private int HighLight_None = 10;

    /**
     * Applies the highlight and sends the buttons at once.
     */
    private void showHighlighted(int num) {
        showHighlighted(num, true);
    }
    /**
     * Last requested highlight state; initChoiceSet replays it to resend the current buttons after
     * the chooser is set up.
     */
    private int showHightIndex;//当前高亮状态
    /**
     * At most one of the four source buttons ends up highlighted. With showDirect false only the
     * flags on the shared SoftButton objects change, and the caller's next show carries them.
     */
    private void showHighlighted(int num, boolean showDirect) {
        showHightIndex = num;
        switch (num) {
            case HighLight_ListBtn:
                listbutton.setIsHighlighted(true);
                localbutton.setIsHighlighted(false);
                mycollectionbutton.setIsHighlighted(false);
                recentplaybutton.setIsHighlighted(false);
                break;
            case HighLight_LocalBtn:
                listbutton.setIsHighlighted(false);
                localbutton.setIsHighlighted(true);
                mycollectionbutton.setIsHighlighted(false);
                recentplaybutton.setIsHighlighted(false);
                break;
            case HighLight_CollectBtn:
                listbutton.setIsHighlighted(false);
                localbutton.setIsHighlighted(false);
                mycollectionbutton.setIsHighlighted(true);
                recentplaybutton.setIsHighlighted(false);
                break;
            case HighLight_RecentPlayBtn:
                listbutton.setIsHighlighted(false);
                localbutton.setIsHighlighted(false);
                mycollectionbutton.setIsHighlighted(false);
                recentplaybutton.setIsHighlighted(true);
                break;
            case HighLight_None:
                listbutton.setIsHighlighted(false);
                localbutton.setIsHighlighted(false);
                mycollectionbutton.setIsHighlighted(false);
                recentplaybutton.setIsHighlighted(false);
                break;
            default:
                break;
        }
        if (showDirect) {
            try {
                mSdlProxy.show(null, null, null, null, null, mCommonSoftbutton, null, null,
                        correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers six voice-help entries at positions 1 to 6 in the listed order, and one spoken
     * chunk list of the comma-suffixed names serves as both help and timeout prompt. Both name
     * vectors are read by the same index, so they must keep the same length and order.
     */
    public void setGlobalProperties(){
        Vector<String> ttsnames = new Vector<>();
        Vector<String> timeoutTTSNames = new Vector<>();
        ttsnames.add("我的下载");
        ttsnames.add("我的收藏");
        ttsnames.add("最近播放");
        ttsnames.add("取消收藏");
        ttsnames.add("收藏");
        ttsnames.add("精选");

        timeoutTTSNames.add("我的下载,");
        timeoutTTSNames.add("我的收藏,");
        timeoutTTSNames.add("最近播放,");
        timeoutTTSNames.add("取消收藏,");
        timeoutTTSNames.add("收藏,");
        timeoutTTSNames.add("精选,");

        Vector<TTSChunk> timeoutTTSChunks = new Vector<>();
        Vector<VrHelpItem> VRItems = new Vector<>();

        for (int i = 0; i < ttsnames.size(); i++) {
            TTSChunk timeoutTTSChunk = new TTSChunk();
            timeoutTTSChunk.setType(SpeechCapabilities.TEXT);
            timeoutTTSChunk.setText(timeoutTTSNames.elementAt(i));
            timeoutTTSChunks.add(timeoutTTSChunk);

            VrHelpItem item = new VrHelpItem();
            item.setPosition(i + 1);
            item.setText(ttsnames.elementAt(i));
            item.setImage(null);
            VRItems.add(item);
        }
        //set Global Properties
        SetGlobalProperties sgp = new SetGlobalProperties();
        sgp.setVrHelpTitle("贝瓦宝宝帮助");
        sgp.setHelpPrompt(timeoutTTSChunks);
        sgp.setTimeoutPrompt(timeoutTTSChunks);
        sgp.setVrHelp(VRItems);
        sgp.setCorrelationID(correlationID++);
        try {
            mSdlProxy.sendRPCRequest(sgp);
        } catch (SdlException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared vector: 精选 at index 0, then on non-graphic displays the pause image at
     * index 1, then 我的下载, 我的收藏, 最近播放 and 收藏. The play and 取消收藏 buttons are created here but enter
     * the vector only when showSongInfo or the favorite methods swap them in.
     */
    public void buildTrackSoftButton() {
        mCommonSoftbutton = new Vector<>();

        listbutton = new SoftButton();
        listbutton.setSoftButtonID(BTN_ID_PLAYLISTS);
        listbutton.setText("精选");
        listbutton.setType(SoftButtonType.SBT_TEXT);
        listbutton.setIsHighlighted(false);
        listbutton.setSystemAction(SystemAction.DEFAULT_ACTION);
        mCommonSoftbutton.add(listbutton);

        playbutton = new SoftButton();
        playbutton.setSoftButtonID(BTN_ID_PAUSE);
        Image playimage = new Image();
        playimage.setImageType(ImageType.STATIC);
        playimage.setValue("0xCF");
        playbutton.setImage(playimage);
        playbutton.setIsHighlighted(false);
        playbutton.setSystemAction(SystemAction.DEFAULT_ACTION);
        playbutton.setType(SoftButtonType.SBT_IMAGE);
        // Graphic displays get no play/pause soft button; the subscribed OK key still toggles
        // playback there.
        if (!isGen3) {
            pausebutton = new SoftButton();
            pausebutton.setSoftButtonID(BTN_ID_PLAY);
            Image image = new Image();
            image.setImageType(ImageType.STATIC);
            image.setValue("0xD0");
            pausebutton.setImage(image);
            pausebutton.setIsHighlighted(false);
            pausebutton.setSystemAction(SystemAction.DEFAULT_ACTION);
            pausebutton.setType(SoftButtonType.SBT_IMAGE);
            mCommonSoftbutton.add(pausebutton);
        }

        localbutton = new SoftButton();
        localbutton.setType(SoftButtonType.SBT_TEXT);
        localbutton.setIsHighlighted(false);
        localbutton.setSoftButtonID(BTN_ID_LOCAL);
        localbutton.setSystemAction(SystemAction.DEFAULT_ACTION);
        localbutton.setText("我的下载");
        mCommonSoftbutton.add(localbutton);

        mycollectionbutton = new SoftButton();
        mycollectionbutton.setType(SoftButtonType.SBT_TEXT);
        mycollectionbutton.setIsHighlighted(false);
        mycollectionbutton.setSoftButtonID(BTN_ID_MYCOLLECTION);
        mycollectionbutton.setSystemAction(SystemAction.DEFAULT_ACTION);
        mycollectionbutton.setText("我的收藏");
        mCommonSoftbutton.add(mycollectionbutton);

        recentplaybutton = new SoftButton();
        recentplaybutton.setType(SoftButtonType.SBT_TEXT);
        recentplaybutton.setIsHighlighted(false);
        recentplaybutton.setSoftButtonID(BTN_ID_RECENTPLAY);
        recentplaybutton.setSystemAction(SystemAction.DEFAULT_ACTION);
        recentplaybutton.setText("最近播放");
        mCommonSoftbutton.add(recentplaybutton);

        favoritebutton = new SoftButton();
        favoritebutton.setType(SoftButtonType.SBT_TEXT);
        favoritebutton.setIsHighlighted(false);
        favoritebutton.setSoftButtonID(BTN_ID_FAVORITE);
        favoritebutton.setSystemAction(SystemAction.DEFAULT_ACTION);
        favoritebutton.setText("收藏");
        mCommonSoftbutton.add(favoritebutton);

        unfavoritebutton = new SoftButton();
        unfavoritebutton.setType(SoftButtonType.SBT_TEXT);
        unfavoritebutton.setIsHighlighted(false);
        unfavoritebutton.setSoftButtonID(BTN_ID_UNFAVORITE);
        unfavoritebutton.setSystemAction(SystemAction.DEFAULT_ACTION);
        unfavoritebutton.setText("取消收藏");
    }

    /**
     * Called on the first HMI_FULL: builds the buttons, registers an empty playlist choice set and
     * the voice commands, subscribes to the seek and OK keys and shows the opening screen. A
     * failure is logged once and the remaining requests in the block are not sent.
     */
    public void initButtons(){
        buildTrackSoftButton();
        try {
            mMusicChoiceSet = new Vector<>();
            // The set is empty here; initChoiceSet later sends a filled one under the same ID.
            mSdlProxy.createInteractionChoiceSet(mMusicChoiceSet, CHS_ID_PLAYLISTS, correlationID++);
            mSdlProxy.addCommand(CMD_ID_PLAYLISTS, new Vector<>(Arrays.asList("精选")),
                    correlationID++);
            mSdlProxy.addCommand(CMD_ID_LOCAL, new Vector<>(Arrays.asList("我的下载")),
                    correlationID++);
            mSdlProxy.addCommand(CMD_ID_MYCOLLECTION, new Vector<>(Arrays.asList("我的收藏")),
                    correlationID++);
            mSdlProxy.addCommand(CMD_ID_RECENTPLAY, new Vector<>(Arrays.asList("最近播放")),
                    correlationID++);
            mSdlProxy.addCommand(CMD_ID_ADDFAVORITE, new Vector<>(Arrays.asList("收藏")),
                    correlationID++);
            mSdlProxy.addCommand(CMD_ID_UNFAVORITE, new Vector<>(Arrays.asList("取消收藏")),
                    correlationID++);
            mSdlProxy.subscribeButton(ButtonName.SEEKLEFT,
                    correlationID++);
            mSdlProxy.subscribeButton(ButtonName.SEEKRIGHT,
                    correlationID++);
            mSdlProxy.subscribeButton(ButtonName.OK,
                    correlationID++);
            mSdlProxy.show("贝瓦宝宝", "故事儿歌想听就听", null, null,
                    null, null, null, null, mCommonSoftbutton, null, null,
                    correlationID++);
        } catch (Exception e) {
            LogUtils.e(getClass().getSimpleName(), "initButtons --> create Button error : " + e.toString());
        }
    }

    /**
     * Static helper that forwards to AppConstants.isBackground and logs the result.
     */
    public static boolean isBackground(Context context) {
        boolean isbackground = AppConstants.isBackground(context);
        LogUtils.d("dev", "isBackground : " + isbackground);
        return isbackground;
    }

    /**
     * Shows the full track screen after a player status change: favorite button matching the
     * database, a media clock from the player position, the play/pause button, the highlight, the
     * text lines and a cover. Does nothing without a current track.
     */
    private void showSongInfo() {
        AudioPlayer audioPlayer = BTApplication.getAudioPlayer();
        Track track = audioPlayer.getPlayerList().getCurrentTrack();
        if (track == null) {
            return;
        }

        // Player times are milliseconds reduced to whole seconds; for example currentTime 125400
        // gives 125 s, sent as 2 min 5 s, and duration 183000 gives an end of 3 min 3 s.
        final int position = audioPlayer.getPlayerStatus().currentTime / 1000;
        final int length = audioPlayer.getPlayerStatus().duration / 1000;

        // The contains checks keep either button from being added twice or removed when absent,
        // since this runs on every status change.
        final boolean isFavored = BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{track.id});
        if (isFavored) {
            if (mCommonSoftbutton.contains(favoritebutton)) {
                mCommonSoftbutton.remove(favoritebutton);
            }
            if (!mCommonSoftbutton.contains(unfavoritebutton)) {
                mCommonSoftbutton.add(unfavoritebutton);
            }
        } else {
            if (!mCommonSoftbutton.contains(favoritebutton)) {
                mCommonSoftbutton.add(favoritebutton);
            }
            if (mCommonSoftbutton.contains(unfavoritebutton)) {
                mCommonSoftbutton.remove(unfavoritebutton);
            }
        }
        // Concatenating with an empty string turns a null name or singer into the text null
        // instead of throwing.
        String name = "" + track.name;
        String artist = "" + track.singer;
        try {
            final int minutes = position / 60;
            final int seconds = position % 60;
            final SetMediaClockTimer mTimer = new SetMediaClockTimer();
            StartTime starttime = new StartTime();
            starttime.setMinutes(minutes);
            starttime.setSeconds(seconds);
            starttime.setHours(0);

            StartTime endtime = new StartTime();
            endtime.setMinutes(length / 60);
            endtime.setSeconds(length % 60);
            endtime.setHours(0);

            mTimer.setStartTime(starttime);
            mTimer.setEndTime(endtime);
            mTimer.setCorrelationID(correlationID++);
            // A playing track counts the clock up, and anything else freezes it. On displays
            // without graphics, the button at index 1 is swapped so the one shown performs the
            // opposite action. The play image carries BTN_ID_PAUSE, and the pause image carries
            // BTN_ID_PLAY.
            if (audioPlayer.getPlayerStatus().isPlaying == 1) {
                mTimer.setUpdateMode(UpdateMode.COUNTUP);
                if (!isGen3) {
                    mCommonSoftbutton.remove(1);
                    mCommonSoftbutton.add(1, playbutton);
                }
            } else {
                mTimer.setUpdateMode(UpdateMode.PAUSE);
                if (!isGen3) {
                    mCommonSoftbutton.remove(1);
                    mCommonSoftbutton.add(1, pausebutton);
                }
            }
            mSdlProxy.sendRPCRequest(mTimer);

            //setButton highlight
            String plistName = audioPlayer.getPlayerList().getName();
            // The highlight follows the name given to play: the three fixed source names, 精选, or
            // any recommended playlist name select their button, anything else clears it. Flags
            // are only set here and travel with the show below.
            if (plistName.equals("我的下载")) {
                showHighlighted(HighLight_LocalBtn, false);
            } else if (plistName.equals("我的收藏")) {
                showHighlighted(HighLight_CollectBtn, false);
            } else if (plistName.equals("最近播放")) {
                showHighlighted(HighLight_RecentPlayBtn, false);
            } else if (plistName.equals("精选")) {
                showHighlighted(HighLight_ListBtn, false);
            } else if (futePlaylists != null && futePlaylists.plists != null) {
                boolean foundInFutePlist = false;
                for (FutePlaylist playlist : futePlaylists.plists) {
                    if (plistName.equals(playlist.name)) {
                        foundInFutePlist = true;
                        showHighlighted(HighLight_ListBtn, false);
                        break;
                    }
                }
                if (!foundInFutePlist) {
                    showHighlighted(HighLight_None, false);
                }
            } else {
                showHighlighted(HighLight_None, false);
            }
            PlayerList playerList = audioPlayer.getPlayerList();
            // Third line is the 1-based position, e.g. index 2 in 10 tracks gives 3/10; the status
            // field shows the playlist name while playing and 暂停 otherwise.
            mSdlProxy.show(name, artist, (playerList.getCurrentPos() + 1) + "/" + playerList.getAllTracks().size(),
                    null, null, null, (BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1) ? playerList.getName() : "暂停", null, mCommonSoftbutton, null, TextAlignment.CENTERED,
                    correlationID++);//refresh media image
            // The cover upload starts after the show; the image appears once onPutFileResponse
            // confirms the upload.
            displayImage(track.picUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of the six bundled covers from the picture URL and uploads it. Random is seeded
     * with the URL's hashCode, so the same URL gives the same cover; the absolute value of the
     * first nextInt is taken modulo 6. A null URL becomes the string null and still maps to a
     * fixed cover.
     */
    private void displayImage(String picUrl) {
        if (isGen3) {   //only for head units with graphic support
            Random random = new Random(("" + picUrl).hashCode()); //hashcode 在每个版本中都是稳定的
            final AssetManager am = this.getResources().getAssets();
            // Marks a pending cover so onPutFileResponse shows the uploaded cover only when this
            // method asked for it.
            mPicToShow = true;
            mCoverName = defaultCovers[Math.abs(random.nextInt()) % defaultCovers.length];
            sendFileToSdl(am, mCoverName, putCoverID, "" + mCoverName.hashCode());
        }
    }

    /**
     * Shows the buffering screen after a track change: clears the cover on graphic displays, stops
     * the media clock, sets the highlight flags and shows the track lines with 正在缓冲 as status,
     * then starts the cover upload. Runs from the message queued by play, playNext and playPrev.
     */
    public void updateScreenSongInfo(){
        LogUtils.d("dev.applink", "updateScreenSongInfo");
        Track track = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
        if (track == null) {
            return;
        }
        if (isGen3) {
            // 先清空车机上的图片
            resetGraphiconSdl();
        }
        try {
            //setButton highlight
            String plistName = BTApplication.getAudioPlayer().getPlayerList().getName();
            if (plistName.equals("我的下载")) {
                showHighlighted(HighLight_LocalBtn, false);
            } else if (plistName.equals("我的收藏")) {
                showHighlighted(HighLight_CollectBtn, false);
            } else if (plistName.equals("最近播放")) {
                showHighlighted(HighLight_RecentPlayBtn, false);
            } else if (plistName.equals("精选")) {
                showHighlighted(HighLight_ListBtn, false);
            } else if (futePlaylists != null && futePlaylists.plists != null) {
                boolean foundInFutePlist = false;
                for (FutePlaylist playlist : futePlaylists.plists) {
                    if (plistName.equals(playlist.name)) {
                        foundInFutePlist = true;
                        showHighlighted(HighLight_ListBtn, false);
                        break;
                    }
                }
                if (!foundInFutePlist) {
                    showHighlighted(HighLight_None , false);
                }
            } else {
                showHighlighted(HighLight_None, false);
            }

            // The clock is cleared here and set again with start and end times by showSongInfo
            // once the player reports a status change.
            mSdlProxy.setMediaClockTimer(null, null, null, UpdateMode.CLEAR, correlationID++);
            PlayerList playerList = BTApplication.getAudioPlayer().getPlayerList();
            mSdlProxy.show("" + track.name, "" + track.singer, (playerList.getCurrentPos() + 1) + "/" + playerList.getAllTracks().size(),
                    null, null, null, "正在缓冲", null, mCommonSoftbutton, null, null,
                    correlationID++);
            displayImage(track.picUrl);
        } catch (SdlException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the connection life cycle from each HMI status: one-time setup on the first
     * notification, then audio-state handling, then the HMI level. Because the audio switch runs
     * first, an AUDIBLE resume happens before HMI_FULL starts the player in the same notification.
     */
    @Override
    public void onOnHMIStatus(OnHMIStatus notification) {

        HMILevel hmilevel = notification.getHmiLevel();
        AudioStreamingState state = notification.getAudioStreamingState();

        // First notification of this connection: list files, upload the launcher icon, which
        // onPutFileResponse then sets as app icon, and read graphic support before the HMI_FULL
        // branch builds buttons.
        if (firstHMINone) {
            try {
                mSdlProxy.listfiles(correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }
            sendFileToSdl(R.mipmap.ic_launcher, putFileIconID, iconFileName);
            firstHMINone = false;
            try {
                isGen3 = mSdlProxy.getDisplayCapabilities().getGraphicSupported();
            } catch (SdlException e) {
                e.printStackTrace();
            }
        }

        switch (state) {
            case AUDIBLE:// audioEnabled
                LogUtils.d("dev.applink", "AUDIBLE");
                // Resumes only if NOT_AUDIBLE paused a track that was playing while connected.
                if (isMediaInterruped) {
                    startMediaPlayer();
                    isMediaInterruped = false;
                }
                break;
            case NOT_AUDIBLE:// audioDisabled
                LogUtils.d("dev.applink", "NOT_AUDIBLE");
                // Recorded only while the flag is false; a repeated NOT_AUDIBLE after the pause
                // below would see the player stopped and clear the flag, so the later AUDIBLE
                // would not resume.
                if (!isMediaInterruped) {
                    isMediaInterruped = isAppConnected && BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1;
                }
                pauseMediaPlayer();
                try {
                    // Freezes the head-unit clock to match the paused player.
                    SetMediaClockTimer mTimer = new SetMediaClockTimer();
                    mTimer.setCorrelationID(correlationID++);
                    mTimer.setUpdateMode(UpdateMode.PAUSE);
                    mSdlProxy.sendRPCRequest(mTimer);
                } catch (SdlException e) {
                    LogUtils.e(getClass().getSimpleName(), "onOnHMIStatus --> set Timer fail" + e.toString());
                }
                break;
            case ATTENUATED:// enabled
                LogUtils.d("dev.applink", "ATTENUATED");
                break;
            default:
                break;
        }

        switch (hmilevel) {
            case HMI_BACKGROUND:
                // Remembered so the next HMI_FULL refreshes the player status and restarts
                // playback.
                isHMIBackground = true;
                break;
            case HMI_FULL:
                // Every HMI_FULL reloads the track lists and registers the network and player
                // listeners; HMI_NONE removes them.
                initTracks();
                BTApplication.getWifiUtils().addOnNetworkChangedListener(onNetworkChangedListener);
                BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
                // First run only: build buttons and voice help, then fill futePlaylists from the
                // preference cache, or call TtDataUtils.cacheFuteRecData when nothing is cached. A
                // non-empty player list gets its status refreshed.
                if (notification.getFirstRun()) {
                    LogUtils.d("dev.applink", "HMI_FULL first run");
                    initButtons();
                    setGlobalProperties();
                    try {
                        if (futePlaylists == null || futePlaylists.plists == null || futePlaylists.plists.size() <= 0) {
                            String futeRecData = BTApplication.getPreferenceUtils().getStr("fute_rec_data");
                            if (!TextUtils.isEmpty(futeRecData)) {
                                futePlaylists = (FutePlaylists) BTApplication.getHttpUtils().jsonStr2Object(FutePlaylists.class, futeRecData);
                            }else {
                                TtDataUtils.cacheFuteRecData();
                            }
                        }

                        //刷新播放状态
                        if (!BTApplication.getAudioPlayer().getPlayerList().isEmpty()) {
                            BTApplication.getAudioPlayer().updatePlayerStatus();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // Only on the first HMI_FULL after a disconnect: show the phone lock screen, start
                // playback and refresh the status.
                if (!isAppConnected) {//利用isAppConnected避免重复执行此段代码
                    showLockScreen(true);
                    startMediaPlayer();
                    BTApplication.getAudioPlayer().updatePlayerStatus();
                }
                LogUtils.d("dev.applink", "isHMIBackground : " + isHMIBackground + " audioState : " + BTApplication.getAudioPlayer().getPlayerStatus().isPlaying);
                // Returning from background: refresh the status now and again after 3000 ms, and
                // restart playback.
                if (isHMIBackground) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_AUDIO_STATE);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_STATE, 3000);
                    isHMIBackground = false;
                    startMediaPlayer();
                }
                isAppConnected = true;
                break;
            // Marks the app disconnected, pauses, hides the lock screen and drops the listeners so
            // player and network events stop reaching the head unit.
            case HMI_NONE:
                LogUtils.d("dev.applink", "HMI_NONE");
                isAppConnected = false;
                pauseMediaPlayer();
                showLockScreen(false);
                BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
                BTApplication.getWifiUtils().removeOnNetworkChangedListener(onNetworkChangedListener);
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts an intent whose action is this class's name, with the boolean extra
     * showFuteScreenLock, for receivers registered on that action.
     */
    private void showLockScreen(boolean show) {
        Intent intent = new Intent(AppLinkService.class.getName());
        intent.putExtra("showFuteScreenLock", show);
        sendBroadcast(intent);
    }

    public boolean isAppConnected() {
        return isAppConnected;
    }

    /**
     * Resets firstHMINone so the next connection repeats the icon upload and graphics check.
     * Playback, lock screen and listeners are torn down only when
     * BTApplication.isConnectBevaBtDevice is false.
     */
    @Override
    public void onProxyClosed(String info, Exception e,
                              SdlDisconnectedReason sdlDisconnectedReason) {
        LogUtils.d("dev.applink", "onProxyClosed");
        firstHMINone = true;
        isAppConnected = false;
        // 未连接蓝牙设备时停止播放并关闭锁屏
        if (!BTApplication.isConnectBevaBtDevice) {
            pauseMediaPlayer();
            showLockScreen(false);
            BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
            BTApplication.getWifiUtils().removeOnNetworkChangedListener(onNetworkChangedListener);
        }
    }

    /**
     * @param text1 提示的第一行文字
     * @param text2 提示的第二行文字，可为null
     */
    public void voicePump(String text1, String text2) {
        // Alerts with text1 and text2 for 3000 ms without a tone, speaking them joined by a comma,
        // e.g. A and B speak A,B; text2 null speaks text1 alone. Without a proxy the call does
        // nothing.
        if (mSdlProxy != null) {
            try {
                String voicestring;
                if (text2 == null) {
                    voicestring = text1;
                }else {
                    voicestring = text1 + "," + text2;
                }
                mSdlProxy.alert(TTSChunkFactory.createSimpleTTSChunks(voicestring), text1,
                        text2, false, 3000, correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set before MSG_INIT_CHOICE_SET is queued: true makes initChoiceSet open the chooser with
     * voice and touch, false with touch only; cleared after a voice interaction.
     */
    private boolean initChoiceSetUseVr = false;

    @Override
    public void onOnCommand(OnCommand notification) {
        int id = notification.getCmdID();
        LogUtils.d("dev.applink", "voice command : " + id);
        TriggerSource ts = notification.getTriggerSource();
        TtDBHelper ttDBHelper = BTApplication.getDBHelper();
        switch (id) {
            case CMD_ID_PLAYLISTS:
                if (!BTApplication.getWifiUtils().isNetworkConnected()) {
                    voicePump("网络不可用", null);
                }else {
                    // A command not triggered from the menu, including one with no trigger source,
                    // counts as spoken, so the chooser listens for a playlist name.
                    initChoiceSetUseVr = ts == null || !ts.equals(TriggerSource.TS_MENU);
                    mHandler.sendEmptyMessage(MSG_INIT_CHOICE_SET);
                }
                break;
            case CMD_ID_LOCAL:
                playDownloadTracks();
                break;

            case CMD_ID_MYCOLLECTION:
                playFavTracks();
                break;
            case CMD_ID_FAVORITES:
            case CMD_ID_RECENTPLAY:
                playRecentPlayTracks();
                break;
            case CMD_ID_ADDFAVORITE:
                // The existence check means a second 收藏 command only gets a spoken notice; the
                // soft button path calls addCurrentTrack2FavList directly.
                Track favTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                if (favTrack != null) {
                    if (ttDBHelper.isExist("Table_Favor_Tracks", "id=?", new String[]{favTrack.id})) {
                        voicePump("无需重复收藏", null);
                    } else {
                        addCurrentTrack2FavList();
                    }
                }
                break;
            case CMD_ID_UNFAVORITE:
                Track unFavTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                if (unFavTrack != null) {
                    // Removing is attempted only for a stored favorite; otherwise the user hears
                    // why nothing changed.
                    if (ttDBHelper.isExist("Table_Favor_Tracks", "id=?", new String[]{unFavTrack.id})) {
                        removeCurrentTrackFromFavList();
                    } else {
                        voicePump("不在收藏列表，无法取消收藏", null);
                    }
                }
                break;
            case CMD_ID_SONGINFO:
                Track currentTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                if (currentTrack != null) {
                    if (ts.equals(TriggerSource.TS_MENU)) {
                        voicePump(currentTrack.singer, currentTrack.name);
                    }else {
                        voicePump(currentTrack.singer, currentTrack.name);
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * A DISALLOWED result raises an alert asking the user to request an update in the app
     * settings; other results are ignored.
     */
    @Override
    public void onGetVehicleDataResponse(GetVehicleDataResponse response) {
        if (response.getResultCode().name().equals("DISALLOWED")) {
            try {
                mSdlProxy.alert("GetVehicleData is Disallowed, please go to Application Settings and request Update",
                        true, correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the playlist choice set and opens it. Choice IDs are 1031 plus the list index, so
     * eight playlists get 1031 to 1038, each with its name as menu text and voice command; all
     * choices share the chooser cover image, or none without a cover name. Does nothing with no
     * playlists.
     */
    private void initChoiceSet() {
        if (futePlaylists != null && futePlaylists.plists != null && futePlaylists.plists.size() > 0) {
            //all image for choice with the same value.
            Image image = null;
            if (mChooseCoverName != null) {
                image = new Image();
                image.setImageType(ImageType.DYNAMIC);
                image.setValue("" + mChooseCoverName.hashCode());
            }

            LogUtils.d("dev.applink", "initChoiceSet before new Choice ");
            //每次重建选项
            mMusicChoiceSet.clear();
            for (int i = 0; i < futePlaylists.plists.size(); i++) {
                Choice choice = new Choice();
                int id = i + 1031;
                choice.setChoiceID(id);
                choice.setImage(image);
                choice.setMenuName(futePlaylists.plists.get(i).name);
                choice.setVrCommands(new Vector<>(Arrays.asList(futePlaylists.plists.get(i).name)));//array -> vrcommands
                mMusicChoiceSet.add(choice);
            }
            LogUtils.d("dev.applink", "initChoiceSet before createInteractionChoiceSet ");
            try {
                // The set is sent again under the same CHS_ID_PLAYLISTS and 精选 is added again as a
                // command before the interaction refers to the set.
                mSdlProxy.createInteractionChoiceSet(mMusicChoiceSet, CHS_ID_PLAYLISTS, correlationID++);
                mSdlProxy.addCommand(CMD_ID_PLAYLISTS, new Vector<>(Arrays.asList("精选")), correlationID++);
                mSdlProxy.show(null, null, null, null, null, null,
                        null, null, mCommonSoftbutton, null, null, correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }

            LogUtils.d("dev.applink", "initChoiceSet call performInteraction + " + initChoiceSetUseVr);
            // Voice-started requests get one interaction in BOTH mode and the flag is cleared;
            // button and menu requests use MANUAL_ONLY.
            if (initChoiceSetUseVr) {
                initChoiceSetUseVr = false;
                performInteraction(CHS_ID_PLAYLISTS, "请选择播放列表", "请选择播放列表", InteractionMode.BOTH);
            } else {
                performInteraction(CHS_ID_PLAYLISTS, "请选择播放列表", "请选择播放列表", InteractionMode.MANUAL_ONLY);
            }
            showHighlighted(showHightIndex);
        }
    }

    /**
     * Runs a choice-set interaction with the same text as spoken prompt and display text, no help
     * or timeout prompts, and a 10000 ms timeout.
     */
    public void performInteraction(int choicesetid, String initprompt, String displaytext, InteractionMode mode) {
        try {
            mSdlProxy.performInteraction(initprompt, displaytext, choicesetid,
                    null, null, mode, 10000, correlationID++);
        } catch (SdlException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success maps choice ID 1031 plus n to playlist index n and plays it from its first track
     * under the playlist's name, which later highlights 精选. IDs outside 1031 to 1038 play the
     * first playlist.
     */
    @Override
    public void onPerformInteractionResponse(PerformInteractionResponse response) {
        if (response.getSuccess()) {
            int choiceid = response.getChoiceID();
            LogUtils.d("dev.applink", "onPerformInteractionResponse : 1031");
            switch (choiceid) {
                case 1031:
                    play(futePlaylists.plists.get(0).tracks, 0, futePlaylists.plists.get(0).name);
                    break;
                case 1032:
                    play(futePlaylists.plists.get(1).tracks, 0, futePlaylists.plists.get(1).name);
                    break;
                case 1033:
                    play(futePlaylists.plists.get(2).tracks, 0, futePlaylists.plists.get(2).name);
                    break;
                case 1034:
                    play(futePlaylists.plists.get(3).tracks, 0, futePlaylists.plists.get(3).name);
                    break;
                case 1035:
                    play(futePlaylists.plists.get(4).tracks, 0, futePlaylists.plists.get(4).name);
                    break;
                case 1036:
                    play(futePlaylists.plists.get(5).tracks, 0, futePlaylists.plists.get(5).name);
                    break;
                case 1037:
                    play(futePlaylists.plists.get(6).tracks, 0, futePlaylists.plists.get(6).name);
                    break;
                case 1038:
                    play(futePlaylists.plists.get(7).tracks, 0, futePlaylists.plists.get(7).name);
                    break;
                default:
                    play(futePlaylists.plists.get(0).tracks, 0, futePlaylists.plists.get(0).name);
                    break;
            }
            showHighlighted(HighLight_ListBtn);
        }
    }

    /**
     * Registered on HMI_FULL; each status change queues the full track screen, which also cancels
     * a pending buffering screen.
     */
    private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus media) {
            LogUtils.d("dev.applink", "onStatusChanged " + media.isPlaying);
            mHandler.sendEmptyMessage(MSG_SHOW_SONG_INFO);
        }

        @Override
        public void onPlaylistChanged(PlayerList playerList, MediaStatus playerStatus) {

        }

        @Override
        public void onReconnectMpd(String host) {

        }

        @Override
        public void onMpdConnectFail(String host) {

        }
        @Override
        public void onMpdConnectSuccess(String host) {

        }
    };

    /**
     * Only a loss of network is announced; reconnection is silent.
     */
    private WifiUtils.OnNetworkChangedListener onNetworkChangedListener = new WifiUtils.OnNetworkChangedListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, int type) {
            if (!isConnected) {
                voicePump("网络已断开", null);
            }
        }
    };
    /**
     * True when NOT_AUDIBLE paused a track that was playing; the next AUDIBLE restarts it and
     * clears the flag.
     */
    private boolean isMediaInterruped = false;
    /**
     * Soft buttons arrive as CUSTOM_BUTTON with their ID; the subscribed hardware keys control
     * playback, and with an empty player list each of them starts recent plays instead.
     */
    @Override
    public void onOnButtonPress(OnButtonPress notification) {
        ButtonName name = notification.getButtonName();
        LogUtils.d("dev.applink", "onOnButtonPress : " + name);
        if (name.equals(ButtonName.CUSTOM_BUTTON)) {
            int id = notification.getCustomButtonName();
            switch (id) {
                case BTN_ID_LOCAL:
                    playDownloadTracks();
                    break;
                case BTN_ID_MYCOLLECTION:
                    playFavTracks();
                    break;
                case BTN_ID_RECENTPLAY:
                    playRecentPlayTracks();
                    break;
                case BTN_ID_PAUSE:
                    pauseMediaPlayer();
                    break;
                case BTN_ID_PLAY:
                    startMediaPlayer();
                    break;
                case BTN_ID_PLAYLISTS:
                    initChoiceSetUseVr = false;
                    mHandler.sendEmptyMessage(MSG_INIT_CHOICE_SET);
                    break;
                case BTN_ID_FAVORITE:
                    addCurrentTrack2FavList();
                    break;
                case BTN_ID_UNFAVORITE:
                    removeCurrentTrackFromFavList();
                    break;
                default:
                    break;
            }
        } else if (name.equals(ButtonName.SEEKLEFT)) {
            if (BTApplication.getAudioPlayer().getPlayerList().isEmpty()) {
                playRecentPlayTracks();
            } else {
                playPrev();
            }

        } else if (name.equals(ButtonName.SEEKRIGHT)) {
            if (BTApplication.getAudioPlayer().getPlayerList().isEmpty()) {
                playRecentPlayTracks();
            } else {
                playNext();
            }

        } else if (name.equals(ButtonName.OK)) {
            if (BTApplication.getAudioPlayer().getPlayerList().isEmpty()) {
                playRecentPlayTracks();
            } else {
                playOrPauseMediaPlayer();
            }

        } else if (name.equals(ButtonName.PRESET_1)) {

            // PRESET_1 sends a fixed sample location; onSendLocationResponse follows with a spoken
            // prompt.
            SendLocation sendlocation = new SendLocation();
            ArrayList<String> list = new ArrayList<>();
            list.add("示例路1号");
            list.add("示例城市示例区");

            sendlocation.setLocationDescription("location");
            sendlocation.setLocationName("location name");
            sendlocation.setPhoneNumber("01234567890");
            sendlocation.setLongitudeDegrees(121.5625);
            sendlocation.setLatitudeDegrees(31.208);
            sendlocation.setCorrelationID(correlationID++);

            try {
                mSdlProxy.sendRPCRequest(sendlocation);
            } catch (SdlException e) {
                e.printStackTrace();
            }

        } else if (name.equals(ButtonName.PRESET_2)) {
            LogUtils.d("dev.applink", "TODO 请选择专辑");
        }
    }

    /**
     * Matches finished uploads by correlation ID: a successful icon upload is set as app icon, and
     * a successful cover upload with a pending request is shown as the screen graphic under the
     * path's hash name.
     */
    @Override
    public void onPutFileResponse(PutFileResponse response) {
        final int corID = response.getCorrelationID();
        // putFileIcon
        if (corID == putFileIconID && response.getSuccess()) {
            try {
                mSdlProxy.setappicon(iconFileName, correlationID++);
            } catch (SdlException e) {
                e.printStackTrace();
            }
        }

        if (corID == putCoverID && response.getSuccess() && mPicToShow) {
            Image image = new Image();
            image.setImageType(ImageType.DYNAMIC);
            image.setValue("" + mCoverName.hashCode());
            updateGraphicOnSdl(image);
            // Cleared so a repeated response for the same ID does not show the cover again.
            mPicToShow = false;
        }
    }

    /**
     * Show request carrying only the graphic, with every other field null.
     */
    private void updateGraphicOnSdl(Image graphic) {
        try {
            mSdlProxy.show(null, null, null, null, null, null,
                    null, graphic, null, null, null, correlationID++);
        } catch (SdlException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a dynamic image with an empty name through updateGraphicOnSdl; updateScreenSongInfo
     * calls it before each new cover upload.
     */
    private void resetGraphiconSdl() {
        Image image = new Image();
        image.setValue("");
        image.setImageType(ImageType.DYNAMIC);
        updateGraphicOnSdl(image);
    }

    /**
     * Any location response, success or not, is followed by a spoken confirmation prompt.
     */
    @Override
    public void onSendLocationResponse(SendLocationResponse response) {
        try {
            mSdlProxy.speak("please confirm", correlationID++);
        } catch (SdlException e) {
            e.printStackTrace();
        }
    }
}
