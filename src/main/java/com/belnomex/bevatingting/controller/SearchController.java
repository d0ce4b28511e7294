/*
 * Runs keyword searches and loads the recommendations shown on the search page, reporting each
 * result through the inherited callbacks under a Keys value with the caller's Bundle echoed back.
 * Unlike the template-based loaders, the search URL is built by appending a query string to the
 * configured base address.
 */
package com.belnomex.bevatingting.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.search.SearchResult;
import com.gy.utils.http.OnRequestListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchController extends BaseTtController{

    public static class Keys{
        public static final String Recommend4Search ="Recommend4Search";
        public static final String SearchByKeyword ="SearchByKeyword";
    }

    private static SearchController mInstance;

    /**
     * Creates the shared instance once; later calls keep it and pass the new activity to
     * bindActivity.
     */
    public static SearchController getInstance(FragmentActivity activity){
        if(mInstance == null){
            mInstance = new SearchController(activity);
        }else{
            mInstance.bindActivity(activity);
        }
        return mInstance;
    }


    private SearchController(FragmentActivity activity){
        super(activity);
    }

    @Override
    protected void loadPageData(String key, Object data) {
        switch(key){
            case Keys.SearchByKeyword:{
                final Bundle bundle = data==null?null:(Bundle)data;
                searchByKeyword(bundle);
            }
            break;
            case Keys.Recommend4Search: {
                final Bundle bundle = data==null?null:(Bundle)data;
                loadRecommaend4Search(bundle);
            }
                break;
        }
    }

    /**
     * Returns without any callback when the Bundle is null or wd is empty, so the caller hears
     * neither success nor error. Paging values are read as Strings under the brace keys.
     */
    private void searchByKeyword(final Bundle bundle) {
        if(bundle == null) return;
        String wd = bundle.getString("wd");
        String start = bundle.getString("{start}");
        String num = bundle.getString("{num}");
        // The emptiness check runs before trim, so a whitespace-only keyword passes and is encoded
        // to an empty wd.
        if(TextUtils.isEmpty(wd) ) return;

        try{
            // Trims, then form-encodes, so " red car " becomes red+car.
            wd = URLEncoder.encode(wd.trim(),"UTF-8");
        }catch (UnsupportedEncodingException e){
            // UTF-8 is always available; the keyword is sent unencoded otherwise
        }

        if(TextUtils.isEmpty(start)){
            start = "0";
        }
        if(TextUtils.isEmpty(num)){
            num = "60";
        }
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        // For example, wd "red car" with no paging values gives
        // base?wd=red+car&start=0&num=60&p=1; start and num are appended unencoded, and p is
        // always 1.
        String requrstUrl =ttUrlConfig.searchByKeyword+"?wd="+wd+"&start="+start+"&num="+num+"&p=1";
        BTApplication.getHttpUtils().getObject(requrstUrl, SearchResult.class, new OnRequestListener<SearchResult>() {
            @Override
            public void onResponse(String url, SearchResult searchResult) {
                onLoadSuccess(Keys.SearchByKeyword,searchResult,bundle);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.SearchByKeyword,bundle);
            }
        });
    }

    /**
     * The Bundle is not read, only returned with the result; the recTrack4Search address is
     * requested as is.
     */
    private void loadRecommaend4Search(final Bundle bundle) {
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        String requestUrl = ttUrlConfig.recTrack4Search;
        BTApplication.getHttpUtils().getObject(requestUrl, Recommends.class, new OnRequestListener<Recommends>() {
            @Override
            public void onResponse(String url, Recommends recommends) {
                onLoadSuccess(Keys.Recommend4Search, recommends, bundle);
            }

            @Override
            public void onError(String url) {
                onLoadError(Keys.Recommend4Search, bundle);
            }
        });
    }
}
