/*
 * Runs the scene2d game stage where the character Pike talks with the child through the Xlsdk
 * conversation SDK and can start music. The constructor takes input, derives scale factors from a
 * 720x1280 layout, queues two texture atlases and adds the background. Each act() call polls the
 * AssetManager, and once loading and the background are done it builds the toys and Pike; building
 * Pike also registers the conversation listener. Server messages, audio player status and the
 * MusicPlayer widget then drive Pike's state. The host must call the foreground, background and
 * network callbacks, and dispose() unregisters the listener and frees the assets.
 */
package com.belnomex.bevatingting.game.stage;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lorvato.xlsdk.tts.TTSListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.search.SearchResult;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.game.GameAdapter;
import com.belnomex.bevatingting.game.actor.Background;
import com.belnomex.bevatingting.game.actor.BirdAndLeaves;
import com.belnomex.bevatingting.game.actor.InteractToy;
import com.belnomex.bevatingting.game.actor.MusicPlayer;
import com.belnomex.bevatingting.game.actor.Pike;
import com.belnomex.bevatingting.game.wigdet.ImageButton;
import com.belnomex.bevatingting.http.TtDataUtils;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.belnomex.xlsdk.MsgContent;
import com.belnomex.xlsdk.Xlsdk;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.constants.WindowConstants;
import com.gy.utils.http.OnRequestListener;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BevaStage extends Stage {

    private AssetManager assetManager;

    private Background background;
    private Pike pike ;

    //游戏道具
    private InteractToy conicalFlask;
    private InteractToy roundFlash;
    private InteractToy beaker;
    private InteractToy radio;
    private InteractToy tv;
    private ImageButton callPike;
    private BirdAndLeaves birdAndLeaves;


    /**
     * One of these lines is picked at random as the opening phrase each time the call button
     * starts a conversation.
     */
    private static final String[] pikeWords = {
            "你有什么事呀", "有什么要说的么", "一起来玩呀" ,"我们聊会吧","请讲，我在听"};
    private static final String PIKE_FUNCTION_GUIDE = "hi，大家好~我是皮克，快和我一起玩呀。"
            + "如果你想听歌，就对我说我想听某某歌曲。"
            + "如果你想玩游戏，可以大声对我说猜谜语或者脑筋急转弯哟。";

    private static final String [] PIKE_GUIDE_WORD = {
            "。","猜谜语","。","脑筋急转弯","。","讲笑话","。"
    };
    private MusicPlayer musicPlayer;

    /**
     * Time in ms of the last accepted press of the call button, used to ignore presses within 3000
     * ms of it.
     */
    private long lastCallPikeClicked = 0;
    private GameAdapter gameAdapter;
    /**
     * stepX and stepY map coordinates from a 720x1280 layout onto the real window; all actor
     * positions and sizes are multiplied by them.
     */
    private float windowW,windowH,stepX,stepY;

    /**
     * Turns conversation events into Pike animation states and handles the server message types
     * that need local action.
     */
    private Xlsdk.ConversationListener conversationListener = new Xlsdk.ConversationListener() {
        @Override
        public void onStartListen() {
            if(pike !=null){
                pike.changeState(Pike.State.listen);
            }
        }

        @Override
        public void onListenResult(String text) {
            // The ""+text form records a null result as the text "null".
            Analytics.onEvent(gameAdapter.getActivity(),"bb3_game_user_talk", new String[]{"content"},
                    new String[]{""+text});
        }

        @Override
        public void onListenError(int code, String msg) {

        }

        // The last response list that reached the end of the loop without being handled here;
        // "repeat_last" replays its TTS text.
        private List<MsgContent> prevMsgs;

        // Handles only the first recognised message and returns true at once; "restore" entries
        // and unknown types are skipped. If the loop ends without a return, the list is saved as
        // prevMsgs and false is returned. For example, a list of [restore, adjust_volume] is
        // handled by the volume branch.
        @Override
        public boolean onServerResponse(List<MsgContent> list) {
            boolean result = true;
            for(final MsgContent msgContent:list){
                if("play_music".equals(msgContent.msg_type)){
                    // A music request with no name just reopens listening.
                    if(TextUtils.isEmpty(msgContent.name)){
                        Xlsdk.getInstance().startConversation(null);
                    }else{
                        Analytics.onEvent(gameAdapter.getActivity(),"bb3_game_play_music", new String[]{"name"},
                                new String[]{""+msgContent.name});

                        // Asks first only when on mobile data, the user has not yet allowed mobile
                        // data use, and the MPD player is not connected; otherwise playback starts
                        // directly.
                        if(BTApplication.getWifiUtils().isUseMobileNet() && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net") &&
                                !BTApplication.getAudioPlayer().isMpdConnected()){
                            // The popup is an Android view, so it is built and shown on the
                            // activity's UI thread through runOnUiThread.
                            getGameAdapter().getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TtAlertPopupWindow alertPopupWindow = new TtAlertPopupWindow(getGameAdapter().getActivity()).setText("网络提醒", getGameAdapter().getActivity()
                                            .getString(R.string.popup_warning_mobile_net), "取消", "确定")
                                            .setBtnTextColor(TTConstants.getColor(getGameAdapter().getActivity(), R.color.text_color_black), TTConstants
                                                    .getColor(getGameAdapter().getActivity(), R.color.text_color_black)).setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                                @Override
                                                public void onLeftBtnClick(TtAlertPopupWindow popupWindow, View view) {
                                                    popupWindow.dismiss();
                                                    Xlsdk.getInstance().startConversation(null);
                                                }

                                                @Override
                                                public void onRightBtnClick(TtAlertPopupWindow popupWindow, View view) {
                                                    // Saving the flag means later music requests skip
                                                    // this dialog.
                                                    BTApplication.getPreferenceUtils().saveBoolean("use_mobile_net",true);
                                                    popupWindow.dismiss();
                                                    playMusic(msgContent.name);
                                                }
                                            });
                                    alertPopupWindow.enableKeyBackDismiss().show();
                                }
                            });
                        }else {
                            playMusic(msgContent.name);
                        }
                    }
                    return result;
                }else if("refuse_play".equals(msgContent.msg_type) || "sleep_sleep".equals(msgContent.msg_type)){

                    // Refusal or sleep ends the conversation through reStore and puts Pike to
                    // rest.
                    Xlsdk.getInstance().reStore();
                    if(pike!=null)
                        pike.changeState(Pike.State.rest);
                    return result;
                }else if("adjust_volume".equals(msgContent.msg_type)){

                    String msg = "";
                    // Each step moves the music stream by an eighth of its maximum, rounded down
                    // by integer division: with a maximum of 15, the step is 1.
                    if("up".equals(msgContent.type)){

                        AudioManager audioManager = (AudioManager) BTApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
                        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxV =audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                volume+maxV/8,0);
                        msg= "皮克声音变大了";
                    }else if("down".equals(msgContent.type)){
                        AudioManager audioManager = (AudioManager) BTApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
                        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxV =audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                volume-maxV/8,0);
                        msg= "皮克声音变小了";
                    }
                    // An unknown direction leaves msg empty, and that empty text is still passed
                    // to coversationTtsTalk.
                    Xlsdk.getInstance().coversationTtsTalk(msg);

                    return result;
                }else if("restore".equals(msgContent.msg_type)){
                    continue;
                }else if("repeat_last".equals(msgContent.msg_type)){
                    // With no earlier list, the message is not handled and the loop moves on to
                    // the next one.
                    if(prevMsgs!=null){
                        String msg = "";
                        // Joins the text of every non-empty "play_tts" entry in the earlier list
                        // and restarts the conversation with it.
                        for(MsgContent prevMsg:prevMsgs){
                            if("play_tts".equals(prevMsg.msg_type) && !TextUtils.isEmpty(prevMsg.content)){
                                msg+= prevMsg.content;
                            }
                        }
                        Xlsdk.getInstance().startConversation(msg);
                        return result;
                    }
                }else if("error".equals(msgContent.msg_type)){
                    Xlsdk.getInstance().startConversation(null);
                    return result;
                }

            }
            prevMsgs = list;
            result = false;
            return result;
        }

        @Override
        public void onServerError(int code, String content) {

        }

        @Override
        public void onSpeechStart(String pJsonSemantic) {
            // A semantic JSON whose msg_type is "play_audio" makes Pike laugh; any other type,
            // empty input or a JSON error falls through to the speaking state.
            if(!TextUtils.isEmpty(pJsonSemantic)) {
                try {
                    JSONObject jsonObject = new JSONObject(pJsonSemantic);
                    // getString throws when the key is absent, so a missing msg_type lands in the
                    // catch and Pike speaks.
                    String type = jsonObject.getString("msg_type");
                    if(!TextUtils.isEmpty(type) && pike!=null){
                        if(type.equals("play_audio")){
                            pike.changeState(Pike.State.laugth);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(pike!=null)
                pike.changeState(Pike.State.speak);
        }

        @Override
        public void onSpeechFinish() {
            if(pike!=null)
                pike.changeState(Pike.State.normal);
        }

        @Override
        public void onSpeechError(int code, String content) {
            if(pike!=null)
                            pike.changeState(Pike.State.normal);
        }
    };

    /**
     * Keeps Pike's animation in step with the on-screen player widget's play and pause.
     */
    private MusicPlayer.OnMusicPlayerStatus onMusicPlayerStatus = new MusicPlayer.OnMusicPlayerStatus() {
        @Override
        public void onPlay() {
            pike.changeState(Pike.State.playMusic);
        }

        @Override
        public void onPause() {
            pike.changeState(Pike.State.normal);
        }
    };

    /**
     * Width and height come from WindowConstants, so for a 1080x1920 window stepX and stepY are
     * both 1.5.
     */
    public BevaStage(GameAdapter gameAdapter) {
        // Stage implements InputProcessor, so this routes all libGDX touch input to this stage.
        Gdx.input.setInputProcessor(this);
        WindowConstants windowConstants = WindowConstants.getInstance(null);
        windowW = windowConstants.getWindowWidth();
        windowH = windowConstants.getWindowHeight();

        stepX = windowW/720;
        stepY = windowH/1280;

        // Loading is only queued here; the atlases become usable after act() has seen
        // AssetManager.update() return true.
        loadRes();
        addBackground();
        // gameAdapter is assigned after the background is added, so it is still null during
        // loadRes and addBackground.
        this.gameAdapter = gameAdapter;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public GameAdapter getGameAdapter() {
        return gameAdapter;
    }

    @Override
    public void dispose() {
        // The SDK is app-wide: unregistered, a left game no longer handles conversation responses.
        Xlsdk.getInstance().removeConversationListener(conversationListener);
        assetManager.dispose();
    }

    /**
     * Both atlases load asynchronously; act() finishes the loading, and initCallPikeButton and the
     * toys read from the interact_toys atlas afterwards.
     */
    private void loadRes() {
        assetManager = new AssetManager();
        assetManager.load("game_res/stuff/interact_toys.pack", TextureAtlas.class);
        assetManager.load("game_res/emotion/pike/img/all.pack", TextureAtlas.class);
    }

    private void addBackground() {
        if(background == null) {
            background = new Background(0,0,windowW,windowH);
            background.init(this);
        }
    }

    /**
     * Pike must exist before initCallPikeButton and checkPlayerState, since both use it; the null
     * check makes the repeated calls from act() no-ops.
     */
    private void addPike(){
        if(pike == null){
            // With stepX = stepY = 1.5, Pike is 930x810 and is placed at (105, 327).
            float mActorW = stepX*620;
            float mActorH = stepY*540;
            float mActorX = stepX*70;
            float mActorY = stepY*218;
            pike = new Pike(mActorX, mActorY, mActorW, mActorH,stepX,stepY);
            pike.init(this);

            initCallPikeButton();

            //添加播放器
            checkPlayerState();
        }
    }

    /**
     * Only the first call builds the props; later calls from act() find conicalFlask set and do
     * nothing.
     */
    private void addInteractToys(){
        if(conicalFlask == null){
            conicalFlask = new InteractToy(stepX * 120, stepY * 742,  stepX *80, stepY*150,
                    "game_res/stuff/interact_toys.pack", "shaoping01_normal", null);
            roundFlash =new InteractToy(stepX * 405, stepY * 856,  stepX *60, stepY*80,
                    "game_res/stuff/interact_toys.pack", "shaoping02_normal", null);
            beaker =new InteractToy(stepX * 630, stepY * 860,  stepX *60, stepY*60,
                    "game_res/stuff/interact_toys.pack", "shaoping03_normal", null);
            radio = new InteractToy(stepX * 460, stepY * 827,  stepX *160, stepY*200,
                    "game_res/stuff/interact_toys.pack", "radio_normal", "radio_clicked");
            tv =new InteractToy(stepX * 550, stepY * 584,  stepX *160, stepY*220,
                    "game_res/stuff/interact_toys.pack", "tv_normal", "tv_clicked");
            birdAndLeaves = new BirdAndLeaves(windowW,windowH,this);

            conicalFlask.init(this);
            roundFlash.init(this);
            beaker.init(this);
            radio.init(this);
            tv.init(this);
            birdAndLeaves.init(this);
        }
    }

    /**
     * Called once from addPike: it shows the player widget if audio is already playing and then
     * registers the conversation listener, so conversation callbacks arrive only after Pike
     * exists.
     */
    private void checkPlayerState(){
        // Any non-zero isPlaying counts as playing here, whereas onStatusChanged reacts only to
        // the value 1.
        if(BTApplication.getAudioPlayer().getPlayerStatus().isPlaying != 0) {
            musicPlayer = new MusicPlayer(stepX * 350, stepY * 180,  stepX * 355, stepY * 201, windowW,windowH,
                    "game_res/stuff/interact_toys.pack", "player_play", "player_paused");
            musicPlayer.init(this);
            musicPlayer.setOnMusicPlayerStatus(onMusicPlayerStatus);
            musicPlayer.moveIn();
            pike.changeState(Pike.State.playMusic);
        }

        Xlsdk.getInstance().addConversationListener(conversationListener);
    }


    /**
     * The button sits near the bottom left and starts a conversation with a random opening line.
     */
    private void initCallPikeButton(){
        TextureAtlas textureAtlas = assetManager.get("game_res/stuff/interact_toys.pack");
        callPike = new ImageButton(stepX * 30, stepY * 20,  stepX * 135, stepY * 143,textureAtlas.findRegion("call_pike_normal"),
                textureAtlas.findRegion("call_pike_clicked"), this, new InputListener() {
            // Returning true from touchDown is what makes scene2d deliver the later touchUp to
            // this listener.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if(!BTApplication.getWifiUtils().isNetworkConnected()){
                    getGameAdapter().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TipToast.makeText(getGameAdapter().getActivity(), "网络未连接", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {

                    long time = System.currentTimeMillis();

                    // Presses less than 3000 ms after the last accepted one are ignored; for
                    // example, a press at 1000 ms then one at 2500 ms starts only one
                    // conversation.
                    if (time - lastCallPikeClicked >= 3000) {
                        // Before talking, the player widget slides out, Pike returns to normal and
                        // the audio player is paused.
                        if (musicPlayer != null) {
                            musicPlayer.moveOut();
                        }
                        pike.changeState(Pike.State.normal);
                        BTApplication.getAudioPlayer().pause();
                        Random random = new Random(System.currentTimeMillis());
                        // nextInt can be negative, so the remainder lies between -4 and 4, and
                        // Math.abs turns it into an index from 0 to 4.
                        int i = Math.abs(random.nextInt() % pikeWords.length);

                        Xlsdk.getInstance().startConversation(pikeWords[i]);
                        lastCallPikeClicked = time;
                        Analytics.onEvent(gameAdapter.getActivity(),"bb3_game_call_pike_click");
                    }
                }
            }
        });
    }

    @Override
    public void act() {
        super.act();
        // The stage is built only once both the atlases have loaded and the background reports its
        // progress as done.
        if (getAssetManager().update() && background.isProgressDown()) {
            addInteractToys();
            addPike();
            background.initRes();
        }

        //超过10s无对话时触发会话超时
        long lastCovnersationTime = Xlsdk.getInstance().getLastConversationTime();
        long now = System.currentTimeMillis();
        // A timeout fires only when a conversation time has been recorded and more than 10000 ms
        // have passed since it.
        if(lastCovnersationTime>0 && now - lastCovnersationTime>10*1000){
            if(!Xlsdk.getInstance().isConversationStoped() && !Xlsdk.getInstance().isConversationTalking()) {
                // Setting the time to now before the timeout call means the next timeout can come
                // at most another 10 s later, not on every frame.
                Xlsdk.getInstance().setLastConversationTime(now);

                Xlsdk.getInstance().conversationTimeOut();
            }
        }
    }

    /**
     * Registers the audio listener while the game is visible, and reopens listening only if
     * nothing is playing, Pike is loaded, not walking in or in music mode, and the conversation is
     * stopped.
     */
    public void onGameEnterIntoForground(){
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);

        if(BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 0 && pike!=null && !(pike.getState() == Pike.State.walkIn || pike.getState() == Pike.State.playMusic)  && Xlsdk.getInstance().isConversationStoped()) {

            Xlsdk.getInstance().startConversation(null);
            pike.changeState(Pike.State.listen);
        }
    }

    /**
     * Stops reacting to the audio player and ends the conversation while the game is hidden.
     */
    public void onGameEnterIntoBackground(){
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);

        Xlsdk.getInstance().reStore();
    }

    /**
     * Pike is put to rest at once, and reStore runs on a new thread instead of the caller's.
     */
    public void onNetworkDisconnected(){
        if(pike!=null)
            pike.changeState(Pike.State.rest);

        // The thread starts every time this is called and is not kept or joined.
        new Thread() {
            @Override
            public void run() {
                Xlsdk.getInstance().reStore();
            }
        }.start();
    }

    private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {
        @Override
        public void onMpdConnectSuccess(String msg) {

        }

        @Override
        public void onMpdConnectFail(String msg) {

        }

        @Override
        public void onReconnectMpd(String msg) {

        }

        @Override
        public void onPlaylistChanged(PlayerList playerList, MediaStatus mediaStatus) {

        }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus mediaStatus) {
            // Reacts only to playback starting (isPlaying == 1) once Pike is loaded (addPike then
            // checks the player itself) and when the widget is missing, sits at or beyond the
            // right edge, or shows paused. The conversation is restored before Pike switches to
            // music mode.
            if(mediaStatus.isPlaying == 1 && pike != null && (musicPlayer == null || musicPlayer.getX() >= windowW ||
                    musicPlayer.getState() == MusicPlayer.State.paused)){
                Xlsdk.getInstance().reStore();

                pike.changeState(Pike.State.playMusic);
                // A widget already on screen and paused is not moved; only a missing widget is
                // created and one off the right edge slides back.
                if(musicPlayer == null) {
                    musicPlayer = new MusicPlayer(stepX * 350, stepY * 180,  stepX * 355, stepY * 201, windowW,windowH,
                            "game_res/stuff/interact_toys.pack", "player_play", "player_paused");
                    musicPlayer.init(BevaStage.this);
                    musicPlayer.setOnMusicPlayerStatus(onMusicPlayerStatus);
                    musicPlayer.moveIn();
                } else if (musicPlayer.getX() >= windowW) {
                    musicPlayer.moveIn();
                }
            }
        }
    };

    /**
     * Speaks an acknowledgement first; the search starts only once that speech finishes, so a
     * speech error never plays music.
     */
    private void playMusic(final String name){
        Xlsdk.getInstance().ttsTalk("收到！，皮克要开始播放了", new TTSListener() {
            @Override
            public void onSpeechStart() {
                if(pike!=null)
                    pike.changeState(Pike.State.speak);
            }

            @Override
            public void onSpeechFinish() {
                if(pike!=null)
                    pike.changeState(Pike.State.normal);

                // Searches for the spoken title, asking for the first 20 results, with offset and
                // count given as strings.
                TtDataUtils.searchByKeyword(name, "0", "20", new OnRequestListener() {
                    @Override
                    public void onResponse(String url, Object obj) {
                        try {
                            SearchResult searchResult = (SearchResult) obj;
                            // The list is cut to 20 tracks in case the server returns more, and
                            // playback starts at index 0.
                            if(searchResult.tracks!=null && searchResult.tracks.size()>0) {
                                if(searchResult.tracks.size()>20){
                                    searchResult.tracks = searchResult.tracks.subList(0, 20);
                                }
                                // The conversation is restored before the audio player starts, and
                                // the widget is created if missing and then always slid in.
                                Xlsdk.getInstance().reStore();
                                BTApplication.getAudioPlayer().play(searchResult.tracks, 0);
                                pike.changeState(Pike.State.playMusic);
                                if(musicPlayer == null) {
                                    musicPlayer = new MusicPlayer(stepX * 350, stepY * 180, stepX * 355, stepY * 201, windowW, windowH,
                                            "game_res/stuff/interact_toys.pack", "player_play", "player_paused");
                                    musicPlayer.init(BevaStage.this);
                                    musicPlayer.setOnMusicPlayerStatus(onMusicPlayerStatus);
                                }
                                musicPlayer.moveIn();
                                return;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Reached when the result is empty, has no tracks or throws (for example a
                        // failed cast), and restarts the conversation with the error text.
                        Xlsdk.getInstance().startConversation(getGameAdapter().getActivity().getString(R.string.game_activity_play_music_error));
                    }

                    @Override
                    public void onError(String error) {
                        Xlsdk.getInstance().startConversation(getGameAdapter().getActivity().getString(R.string.game_activity_play_music_error));
                    }
                });
            }

            // On a speech error Pike only returns to normal, and no search or playback follows.
            @Override
            public void onSpeechError(int errorCode, String errorDescription) {
                if(pike!=null)
                    pike.changeState(Pike.State.normal);

            }
        });
    }

}
