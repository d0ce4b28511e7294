/*
 * Holds fixed event-id and parameter strings, with one nested class for each screen or feature.
 * Each of the seven groups has three classes: EventId for event ids, PrefName for parameter keys
 * and PrefValue for parameter values. Every event id starts with "bb3_". Every PrefName extends
 * BasePrefName, so name, title and position can be reached through any group's PrefName alongside
 * that group's own extra keys.
 */
package com.belnomex.bevatingting.constant;

public class AnalyticConst {

    /**
     * Keys that every group shares through inheritance; a subclass only adds keys or, as
     * CallPikeGame does, restates one.
     */
    public static class BasePrefName {
        public static final String NAME = "name";
        public static final String TITLE = "title";
        public static final String POSITION = "position";
    }

    //启动页按钮：bb3_splash_btns
    //webview页按钮：bb3_web_btns
    //没有网络：bb3_net_unavailable
    //下载错误：bb3_download_error
    //播放错误：bb3_play_error
    //单曲播放：bb3_track_playCount
    //专辑播放：bb3_plist_playCount
    //专辑展示：bb3_plist_openCount
    //主页面离开：bb3_app_enter_background
    public static class Other {
        /**
         * HOME_CLICKED holds the id bb3_app_enter_background, which is the main-page-leave event
         * in the note above, so trace it by the string value rather than by the constant's name.
         */
        public static class EventId {
            public static final String HOME_CLICKED = "bb3_app_enter_background";
            public static final String GUIDE_CLICK = "bb3_guide_click";
            public static final String SPLASH_BTNS = "bb3_splash_btns";
            public static final String WEB_BTNS = "bb3_web_btns";
            public static final String NO_NET = "bb3_net_unavailable";
            public static final String DOWNLOAD_ERROR = "bb3_download_error";
            public static final String PLAY_ERROR = "bb3_play_error";
            public static final String TRACK_PLAY = "bb3_track_playCount";
            public static final String PLAYLIST_PLAY = "bb3_plist_playCount";
            public static final String PLAYLIST_SHOW = "bb3_plist_openCount";
        }

        /**
         * Adds nothing, so Other.PrefName offers only name, title and position; Other.PrefValue
         * below declares no values at all.
         */
        public static class PrefName extends BasePrefName {

        }

        public static class PrefValue {

        }
    }

    //Bubble的连接：bb3_mine_bevaBBConnected
    public static class Mine {
        public static class EventId {
            public static final String BEVABB = "bb3_mine_bevaBB";
            public static final String BEVABB_CONNECTED = "bb3_mine_bevaBBConnected";
            public static final String LOCAL_CLICK = "bb3_mine_localClick";
            public static final String REC_APP_CLICK = "bb3_mine_recApp";
            public static final String CLEAR_CACHE = "bb3_mine_clearCache";
            public static final String SETTING = "bb3_mine_settings";
            public static final String ABOUT = "bb3_mine_about";
            public static final String FEEDBACK = "bb3_mine_feedback";
            public static final String MARKET = "bb3_mine_market";
            public static final String MARKET_SHARE = "bb3_mine_marketShare";
            /**
             * The id ends in use3G even though the constant is named for mobile network use; the
             * string value is what gets sent.
             */
            public static final String USE_MOBILE_NET = "bb3_mine_use3G";
            public static final String ENABLE_PUSH = "bb3_mine_enablePush";
            public static final String TIMER = "bb3_mine_timer";
        }

        /**
         * Adds result and time to the shared name, title and position keys.
         */
        public static class PrefName extends BasePrefName {
            public static final String RESULT = "result";
            public static final String TIME = "time";
        }

        public static class PrefValue {

        }
    }

    //BB3-推荐页各个功能点击 bb3_contentLib_*；
    public static class ContentLib {
        /**
         * Every id here starts with bb3_contentLib_; SEARCH_NO_RESULT_REC_CLICK extends
         * SEARCH_NO_RESULT's id with a further _RecClick segment rather than using camelCase.
         */
        public static class EventId {
            public static final String TEXT_NAV = "bb3_contentLib_textNav";
            public static final String BANNER = "bb3_contentLib_banner";
            public static final String ANCHOR = "bb3_contentLib_anchor";
            public static final String SCENE = "bb3_contentLib_scene";
            public static final String REC_ADVERTISE_CLICK = "bb3_contentLib_recAdvertise";
            public static final String REC_PLIST_CLICK = "bb3_contentLib_recPlist";
            public static final String SEARCH = "bb3_contentLib_search";
            public static final String SEARCH_NO_RESULT = "bb3_contentLib_searchNoResult";
            public static final String SEARCH_NO_RESULT_REC_CLICK = "bb3_contentLib_searchNoResult_RecClick";

        }

        /**
         * Adds nothing of its own, and ContentLib.PrefValue below is empty too, like the PrefValue
         * classes of Other, Mine and AlbumDetail.
         */
        public static class PrefName extends BasePrefName {

        }

        public static class PrefValue {

        }
    }

    //bb3_albumDetail_
    public static class AlbumDetail {
        public static class EventId {
            public static final String TRACK_MORE = "bb3_albumDetail_trackMore";
            public static final String DESC = "bb3_albumDetail_description";
            public static final String DOWNLOAD = "bb3_albumDetail_download";
            public static final String FAVOR = "bb3_albumDetail_favor";
            public static final String SHARE = "bb3_albumDetail_share";
            public static final String PLAYALL = "bb3_albumDetail_playAll";
            public static final String BATCH = "bb3_albumDetail_batch";

        }

        /**
         * Adds result; Player.PrefName and Mine.PrefName declare the same key separately, because
         * these classes share no parent except BasePrefName.
         */
        public static class PrefName extends BasePrefName {
            public static final String RESULT = "result";

        }

        public static class PrefValue {

        }
    }

    public static class Player {
        /**
         * All ids start with bb3_player_; EMPTY is a separate event id and not an absent value.
         */
        public static class EventId {
            public static final String BACK = "bb3_player_back";
            public static final String SHARE = "bb3_player_share";
            public static final String FLOAT_BTN = "bb3_player_floatBtn";
            public static final String CTRL_BTN = "bb3_player_ctrlBtn";
            public static final String PLAY_MODE = "bb3_player_playMode";
            public static final String TRACK_LIST = "bb3_player_trackList";
            public static final String VOLUME = "bb3_player_volume";
            public static final String FAVOR = "bb3_player_favor";
            public static final String DOWNLOAD = "bb3_player_download";
            public static final String EMPTY = "bb3_player_empty";

        }

        public static class PrefName extends BasePrefName {
            public static final String RESULT = "result";

        }

        /**
         * Holds two sets of values: prev, next and playOrPause name control buttons, while normal,
         * single and random name play modes.
         */
        public static class PrefValue {
            public static final String BTN_PREV = "prev";
            public static final String BTN_NEXT = "next";
            public static final String BTN_PLAY_PAUSE = "playOrPause";
            public static final String MODE_NORMAL = "normal";
            public static final String MODE_SINGLE = "single";
            public static final String MODE_RANDOM = "random";

        }
    }

    //首页底部导航：bb3_home_bottom_bar
    public static class HomeTab {
        public static class EventId {
            public static final String BOTTOM_BAR = "bb3_home_bottom_bar";
        }

        public static class PrefName extends BasePrefName {

        }

        /**
         * The three values match the names of the ContentLib, Player and Mine groups, one for each
         * bottom tab.
         */
        public static class PrefValue {
            public static final String CONTENT_LIB = "contentLib";
            public static final String PLAYER = "player";
            public static final String MINE = "mine";
        }
    }

    public static class CallPikeGame {
        /**
         * These ids break the bb3_<group>_ pattern that the other groups follow; all of them start
         * with bb3_game_ instead.
         */
        public static class EventId {
            public static final String PLAY_MUSIC = "bb3_game_play_music";
            public static final String CALLPIKE_SCENE = "bb3_game_scene_click";
            public static final String BACK = "bb3_game_back_click";
            public static final String CALLPIKE = "bb3_game_call_pike_click";
            public static final String USER_TALK = "bb3_game_user_talk";
            public static final String TOY_CLICK = "bb3_game_toy_click";
        }

        public static class PrefName extends BasePrefName {
            /**
             * Restates NAME with the same value "name", which hides BasePrefName.NAME without
             * changing the string; TYPE and CONTENT are new keys.
             */
            public static final String NAME = "name";
            public static final String TYPE = "type";
            public static final String CONTENT = "content";
        }

        /**
         * Bare play and pause states, which are distinct from Player's combined playOrPause button
         * value.
         */
        public static class PrefValue {
            public static final String PLAY = "play";
            public static final String PAUSE = "pause";
        }
    }
}
