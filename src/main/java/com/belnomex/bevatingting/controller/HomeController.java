/*
 * Fetches the data behind the home screens over HTTP and hands each result back through the
 * inherited onLoadSuccess and onLoadError callbacks, tagged with one of the Keys strings.
 * loadPageData picks the loader by key. Each loader fills a URL, asks the shared HTTP utility from
 * BTApplication to parse the reply into a bean, and reports the outcome. The config loader takes
 * its address from TTConstants.getTtConfigUrl() and assembles TtConfig by hand; every other loader
 * reads a URL template from BTApplication.getTtUrlConfig() and fills its brace placeholders.
 * Paging loaders return the request Bundle with each result, so the receiver can match replies to
 * requests.
 */
package com.belnomex.bevatingting.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.anchor.Anchors;
import com.belnomex.bevatingting.beans.config.Splash;
import com.belnomex.bevatingting.beans.config.TtConfig;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.live.LiveProgram;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.tag.Tag;
import com.belnomex.bevatingting.constant.TTConstants;
import com.gy.utils.http.OnRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeController extends BaseTtController{

    /**
     * Each value is both the case label in loadPageData and the key passed back with the result,
     * so a receiver can tell which load finished.
     */
    public static class Keys{
        public static final String TTConfig= "TTConfig";
        public static final String HomeRec= "HomeRec";
        public static final String ContentLib= "ContentLib";
        public static final String HotAnchors="HotAnchors";
        public static final String Anchors = "Anchors";
        public static final String PlistByTag = "PlistByTag";
        public static final String TracksByTag = "TracksByTag";
        public static final String LivePrograms = "LivePrograms";
        public static final String RecApp = "RecApp";
    }

    private static HomeController mInstance;

    /**
     * Creates the shared instance on the first call; later calls keep that instance and pass the
     * new activity to bindActivity, so every caller works with one controller.
     */
    public static HomeController getInstance(FragmentActivity activity){
        if(mInstance == null){
            mInstance = new HomeController(activity);
        }else{
            mInstance.bindActivity(activity);
        }
        return mInstance;
    }

    private HomeController(FragmentActivity activity){
        super(activity);
    }

    /**
     * Dispatches a load by key; an unmatched key starts no request. For the paging keys, data must
     * be null or a Bundle, since any other type fails the cast with ClassCastException; null is
     * handed on and the loader falls back to its defaults.
     */
    @Override
    protected void loadPageData(String key, Object data) {
        switch(key){
            case Keys.TTConfig:{
                loadTtConfig();
            }
                break;
            case Keys.HomeRec:{
                loadHomeRec();
            }
                break;
            case Keys.ContentLib:{
                loadContentLib();
            }
                break;
            case Keys.HotAnchors:{
                loadHotAnchors();
            }
                break;
            case Keys.Anchors:{
                final Bundle bundle = data == null?null:(Bundle)data;
                loadAnchors(bundle);
            }
                break;
            case Keys.PlistByTag:{
                final Bundle bundle = data==null?null:(Bundle)data;
                loadPlistByTag(bundle);
            }
                break;
            case Keys.TracksByTag :{
                final Bundle bundle = data==null?null:(Bundle)data;
                loadTracksByTag(bundle);
            }
                break;
            case Keys.LivePrograms:{
                loadLivePrograms();
            }
                break;
            case Keys.RecApp:{
                loadRecApp();
            }
                break;
        }
    }


    private void loadTtConfig(){
        BTApplication.getHttpUtils().getJson(TTConstants.getTtConfigUrl(), new OnRequestListener() {
            @Override
            public void onResponse(String url, Object json) {
                // Built before any parsing, so every response ends in a success callback, with any
                // part that failed to parse left at its default field value.
                TtConfig ttConfig = new TtConfig();
                // Each part is parsed in its own try block, so a missing or malformed field loses
                // only that part; systemUrl arrives as a JSON string and is parsed a second time
                // into TtUrlConfig.
                try{
                    JSONObject data = ((JSONObject) json).getJSONObject("data");
                    String systemUrl = data.getString("systemUrl");
                    TtUrlConfig ttUrlConfig = (TtUrlConfig) BTApplication.getHttpUtils().jsonStr2Object(TtUrlConfig.class,systemUrl);
                    ttConfig.systemUrl = ttUrlConfig ;
                }catch (Exception e){
                    e.printStackTrace();
                }

                try{
                    JSONObject data = ((JSONObject) json).getJSONObject("data");
                    JSONArray splashs = data.getJSONArray("splash");
                    List<Splash> splashsLst = new ArrayList<>();
                    // Each array element is read as a string and parsed into a Splash on its own.
                    for(int i=0;i<splashs.length();i++){
                        String splashJson = splashs.getString(i);
                        Splash splash = (Splash)BTApplication.getHttpUtils().jsonStr2Object(Splash.class,splashJson);
                        splashsLst.add(splash);
                    }
                    // Assigned only after the whole loop, so one bad splash entry drops the entire
                    // list rather than leaving a partial one.
                    ttConfig.splash = splashsLst;
                }catch (Exception e){
                    e.printStackTrace();
                }

                try{
                    JSONObject data = ((JSONObject) json).getJSONObject("data");
                    // hash is read independently, so a reply lacking it still delivers systemUrl
                    // and splash.
                    ttConfig.hash = data.getString("hash");
                }catch (Exception e){
                    e.printStackTrace();
                }
                onLoadSuccess(Keys.TTConfig, ttConfig,null);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.TTConfig,null);
            }
        });
    }

    private void loadHomeRec(){
        // Requires getTtUrlConfig() and its recHome template to be non-null, or the calls below
        // throw NullPointerException.
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl = ttUrlConfig.recHome;
        // replace swaps every occurrence of each placeholder; a template without {chan} or {pf}
        // passes through unchanged.
        requestUrl = requestUrl.replace("{chan}",TTConstants.getUmengChannel())
                                                .replace("{pf}",TTConstants.PLATFORM_VALUE);

        BTApplication.getHttpUtils().getObject(requestUrl, Recommends.class, new OnRequestListener<Recommends>() {
            @Override
            public void onResponse(String url, Recommends recommends) {
                onLoadSuccess(Keys.HomeRec, recommends,null);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.HomeRec,null);
            }
        });
    }

    /**
     * Same flow as loadHomeRec, but with the recContent template and the ContentLib key; the reply
     * is parsed as Recommends too.
     */
    private void loadContentLib(){
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl = ttUrlConfig .recContent;
        requestUrl = requestUrl.replace("{chan}",TTConstants.getUmengChannel())
                               .replace("{pf}",TTConstants.PLATFORM_VALUE);
        BTApplication.getHttpUtils().getObject(requestUrl, Recommends.class, new OnRequestListener<Recommends>() {
            @Override
            public void onResponse(String url, Recommends recommends) {
                onLoadSuccess(Keys.ContentLib,recommends,null);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.ContentLib,null);
            }
        });
    }

    /**
     * Same flow again with the hotAnchors template; the reply is parsed as Recommends, not as
     * Anchors.
     */
    private void loadHotAnchors(){
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl = ttUrlConfig.hotAnchors;
        requestUrl = requestUrl.replace("{chan}",TTConstants.getUmengChannel())
                               .replace("{pf}",TTConstants.PLATFORM_VALUE);
        BTApplication.getHttpUtils().getObject(requestUrl, Recommends.class, new OnRequestListener<Recommends>() {
            @Override
            public void onResponse(String url, Recommends recommends) {
                onLoadSuccess(Keys.HotAnchors,recommends,null);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.HotAnchors,null);
            }
        });
    }

    /**
     * Pages through the anchor list. Bundle keys are the literal placeholder strings, read as
     * ints, with defaults of start 0 and 60 items; for example, a Bundle holding {start}=120
     * yields start "120" and num "60".
     */
    private void loadAnchors(final Bundle bundle){
        String start = null;
        String num = null;
        if(bundle == null){
            start = "0";
            num = "60";
        }else{
            // getInt returns the default when a key is absent or holds a non-int value, so a
            // String stored under {start} is ignored here.
            start = bundle.getInt("{start}",0)+"";
            num = bundle.getInt("{num}",60)+"";
        }
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig() ;
        String requestUrl = ttUrlConfig.anchors;
        requestUrl = requestUrl.replace("{start}",start)
                                .replace("{num}",num);

        BTApplication.getHttpUtils().getObject(requestUrl, Anchors.class, new OnRequestListener<Anchors>() {
            @Override
            public void onResponse(String url, Anchors anchors) {
                // The caller's Bundle is echoed back, so the receiver knows which page this reply
                // belongs to.
                onLoadSuccess(Keys.Anchors, anchors,bundle);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.Anchors,bundle);
            }
        });
    }

    /**
     * Like loadAnchors, plus a tag id that defaults to 1; a null Bundle and an empty one both
     * request tag 1 with start 0 and num 60.
     */
    private void loadPlistByTag(final Bundle bundle){
        String tagId;
        String start;
        String num ;
        if(bundle == null){
            tagId = 1+"";
            start = "0";
            num = "60";
        }else{
            tagId = bundle.getInt("{tagId}",1)+"";
            start = bundle.getInt("{start}",0)+"";
            num = bundle.getInt("{num}",60)+"";
        }
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl = ttUrlConfig.plistByTag;
        requestUrl = requestUrl.replace("{tagId}",tagId)
                                .replace("{start}",start)
                                .replace("{num}",num);
        BTApplication.getHttpUtils().getObject(requestUrl, Tag.class, new OnRequestListener<Tag>() {
            @Override
            public void onResponse(String url, Tag tag) {
                onLoadSuccess(Keys.PlistByTag,tag,bundle);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.PlistByTag,bundle);
            }
        });
    }

    /**
     * Same parameters and defaults as loadPlistByTag, but with the tracksByTag template, and the
     * reply is parsed as Tracks.
     */
    private void loadTracksByTag(final Bundle bundle) {
        String tagId;
        String start;
        String num;
        if(bundle == null){
            tagId = 1+"";
            start = 0+"";
            num = 60 +"";
        }else{
            tagId = bundle.getInt("{tagId}",1)+"";
            start = bundle.getInt("{start}",0)+"";
            num = bundle.getInt("{num}",60)+"";
        }
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl = ttUrlConfig.tracksByTag;
        requestUrl = requestUrl.replace("{tagId}",tagId)
                                .replace("{start}",start)
                                .replace("{num}",num);
        BTApplication.getHttpUtils().getObject(requestUrl, Tracks.class, new OnRequestListener<Tracks>() {
            @Override
            public void onResponse(String url, Tracks tracks) {
                onLoadSuccess(Keys.TracksByTag,tracks,bundle);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.TracksByTag,bundle);
            }
        });
    }

    private void loadLivePrograms(){
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        // The programs template is used verbatim; no placeholders are filled for this request.
        String requestUrl = ttUrlConfig.programs;
        BTApplication.getHttpUtils().getObject(requestUrl, LiveProgram.class, new OnRequestListener<LiveProgram>() {
            @Override
            public void onResponse(String url, LiveProgram liveProgram) {
                onLoadSuccess(Keys.LivePrograms,liveProgram,null);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.LivePrograms,null);
            }
        });
    }

    /**
     * Fills {chan} and {pf} as loadHomeRec does, using the recApp template.
     */
    private void loadRecApp(){
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl =ttUrlConfig.recApp;
        requestUrl = requestUrl.replace("{chan}",TTConstants.getUmengChannel())
                .replace("{pf}",TTConstants.PLATFORM_VALUE);
        BTApplication.getHttpUtils().getObject(requestUrl, Recommends.class, new OnRequestListener<Recommends>() {
            @Override
            public void onResponse(String url, Recommends recommends) {
                onLoadSuccess(Keys.RecApp, recommends,null);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.RecApp,null);
            }
        });
    }
}
