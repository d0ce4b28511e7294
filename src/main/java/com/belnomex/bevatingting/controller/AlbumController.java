/*
 * Loads album data, either a playlist's info or one page of its tracks, by filling a URL template
 * from the app's URL config and requesting it over HTTP. Callers pass a key from Keys and an
 * optional Bundle to loadPageData, which picks the matching loader. Each loader falls back to
 * defaults for missing values and parses the response into a bean. It then reports success or
 * failure under the same key, passing the original Bundle along. One shared instance is kept in a
 * static field and rebound to whichever activity last asked for it.
 */
package com.belnomex.bevatingting.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.gy.utils.http.OnRequestListener;

public class AlbumController extends BaseTtController {
    /**
     * Keys name the two loads; loadPageData dispatches on them, and the same string is used when
     * the outcome is reported back.
     */
    public static class Keys {
        public static final String PlaylistInfo = "PlaylistInfo";
        public static final String PlaylistTracks = "PlaylistTracks";
    }

    /**
     * The first call creates the shared instance for the given activity. Later calls reuse it and
     * only rebind it to the new activity, so the instance and its state outlive any single
     * activity.
     */
    public static AlbumController getInstance(FragmentActivity activity) {
        if (null == mInstance) {
            mInstance = new AlbumController(activity);
        } else {
            mInstance.bindActivity(activity);
        }

        return mInstance;
    }

    private static AlbumController mInstance;

    private AlbumController(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void loadPageData(String key, Object params) {
        switch (key) {
            case Keys.PlaylistInfo:
                // A null params value passes through as null so every default applies; a non-null
                // value must be a Bundle or the cast throws.
                final Bundle playlistInfoBundle = (null == params) ? null : (Bundle) params;
                loadPlaylistInfo(playlistInfoBundle);
                break;

            case Keys.PlaylistTracks:
                final Bundle playlistTracksBundle = (null == params) ? null : (Bundle) params;
                loadPlaylistTracks(playlistTracksBundle);
                break;
        }
    }

    private void loadPlaylistInfo(final Bundle extras) {
        String plistId = null;

        if (null != extras) {
            // The Bundle key is the literal placeholder token, the same text that is replaced in
            // the URL template below.
            plistId = extras.getString("{plistId}");
        }

        if (TextUtils.isEmpty(plistId)) {
            plistId = "1";
        }

        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();

        String urlString = ttUrlConfig.plist;
        // String.replace swaps every occurrence, e.g. a template ending in "{plistId}" with no id
        // supplied becomes one ending in "1".
        urlString = urlString.replace("{plistId}", plistId);

        BTApplication.getHttpUtils().getObject(urlString, Playlist.class, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object bean) {
                AlbumController.this.onLoadSuccess(Keys.PlaylistInfo, bean, extras);
            }

            @Override
            public void onError(String message) {
                AlbumController.this.onLoadError(Keys.PlaylistInfo, extras);
            }
        });
    }

    private void loadPlaylistTracks(final Bundle extras) {
        String plistId = null;
        String start = null;
        String num = null;

        if (null != extras) {
            plistId = extras.getString("{plistId}");
            start = extras.getString("{start}");
            num = extras.getString("{num}");
        }

        if (TextUtils.isEmpty(plistId)) {
            plistId = "1";
        }
        if (TextUtils.isEmpty(start)) {
            start = "0";
        }
        if (TextUtils.isEmpty(num)) {
            // With no Bundle at all the request asks for playlist "1", starting at offset "0",
            // with "60" tracks per page.
            num = "60";
        }


        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();

        String urlString = ttUrlConfig.plistTracksByplistId;
        urlString = urlString.replace("{plistId}", plistId)
                .replace("{start}", start)
                .replace("{num}", num);

        BTApplication.getHttpUtils().getObject(urlString, Tracks.class, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object bean) {
                // The original extras travel back with the result, so the receiver can tell which
                // playlist and page this response belongs to.
                AlbumController.this.onLoadSuccess(Keys.PlaylistTracks, bean, extras);
            }

            @Override
            public void onError(String message) {
                AlbumController.this.onLoadError(Keys.PlaylistTracks, extras);
            }
        });
    }

}
