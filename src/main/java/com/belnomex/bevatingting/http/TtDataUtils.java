/*
 * Static helpers that fetch data from endpoints whose URLs come from the application's url config,
 * and send each request through the shared http utility. tracksByIds and searchByKeyword pass the
 * parsed result to the caller's listener. The two cache methods store the response in preferences
 * and ignore failures. The url config is read at call time, so the cache methods do nothing when
 * it is absent and tracksByIds reports an error instead.
 */
package com.belnomex.bevatingting.http;

import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.search.SearchResult;
import com.belnomex.bevatingting.constant.TTConstants;
import com.gy.utils.http.OnRequestListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TtDataUtils {

    /**
     * Joins the ids into one comma-separated trackIds parameter and posts it to the tracks URL,
     * with the reply parsed as Tracks; an empty list sends no request and never calls the
     * listener.
     */
    public static void tracksByIds(List<String> trackIds, OnRequestListener listener) {
        Map<String,String> params = new HashMap<>();

        StringBuilder sb = new StringBuilder();
        for(String id:trackIds){
            sb.append(id);
            sb.append(",");
        }
        // The builder is empty only when trackIds had no elements, because each id adds a comma;
        // e.g. ["a","b"] builds "a,b," and the last comma is removed to give "a,b".
        if(!TextUtils.isEmpty(sb.toString())){
            sb.deleteCharAt(sb.lastIndexOf(","));

            params.put("trackIds", sb.toString());

            TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
            // Before the url config has loaded nothing is sent and the listener gets the error.
            if (ttUrlConfig == null) {
                listener.onError("no url config");
                return;
            }
            String url = ttUrlConfig.tracks;
            BTApplication.getHttpUtils().postObject(url, params, Tracks.class, listener);
        }
    }

    /**
     * Fetches the search recommendation list and caches its first entry; nothing is requested
     * while the url config is missing, and request errors are ignored.
     */
    public static void cacheTTRecommend4Search(){
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        if(ttUrlConfig != null) {
            String url = ttUrlConfig.recTrack4Search;
            // Fills the {chan} and {pf} placeholders with the channel and platform values before
            // the GET.
            url = url.replace("{chan}", TTConstants.getUmengChannel()).replace("{pf}",TTConstants.PLATFORM_VALUE);
            BTApplication.getHttpUtils().getObject(url, Recommends.class, new OnRequestListener() {
                @Override
                public void onResponse(String url, Object responseData) {
                    Recommends recommends = (Recommends) responseData;
                    // Only the first recommendation is cached, under the key "Recommend4Search";
                    // an empty list keeps the earlier one.
                    if (recommends.recommends != null && recommends.recommends.size() > 0) {
                        BTApplication.getPreferenceUtils().save("Recommend4Search",recommends.recommends.get(0));
                    }
                }
                @Override
                public void onError(String msg) {

                }
            });
        }
    }

    /**
     * Requests 8 playlists by replacing {num} in the plistsForCar URL, then stores the raw "data"
     * field as a string under "fute_rec_data"; a response without "data" throws JSONException,
     * which is swallowed so the earlier cached value stays.
     */
    public static void cacheFuteRecData(){
        TtUrlConfig urlConfig = BTApplication.getTtUrlConfig();
        if(urlConfig != null) {
            String futeRecPlistUrl = urlConfig.plistsForCar.replace("{num}","8");
            BTApplication.getHttpUtils().getJson(futeRecPlistUrl, new OnRequestListener() {
                @Override
                public void onResponse(String url, Object responseData) {
                    JSONObject object = (JSONObject) responseData;
                    try {
                        String futeRecData = object.getString("data");
                        BTApplication.getPreferenceUtils().saveStr("fute_rec_data",futeRecData);
                    } catch (JSONException e) {

                    }
                }
                @Override
                public void onError(String msg) {

                }
            });
        }
    }

    /**
     * Trims and URL-encodes the keyword, then GETs the search URL with start and num passed
     * through as given and p fixed at 1; an empty or null keyword sends nothing and leaves the
     * listener uncalled.
     */
    public static void searchByKeyword(String keyword,String start,String num,OnRequestListener onRequestListener){
        if(!TextUtils.isEmpty(keyword)){
            try{
                // UTF-8 is a charset every Java platform must support, so the empty catch is not
                // reached; URLEncoder turns spaces into '+', so "a b" becomes "a+b".
                keyword = URLEncoder.encode(keyword.trim(), "UTF-8");
            }catch (UnsupportedEncodingException e){

            }
            TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
            // E.g. keyword "a b", start "0" and num "20" give the query
            // "?wd=a+b&start=0&num=20&p=1".
            String url = ttUrlConfig.searchByKeyword + "?" + "wd=" + keyword + "&start=" + start + "&num=" + num + "&p=1";
            BTApplication.getHttpUtils().getObject(url, SearchResult.class, onRequestListener);
        }
    }
}
