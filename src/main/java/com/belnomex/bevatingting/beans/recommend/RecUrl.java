/*
 * Parses a recommendation link into a type code and a query-parameter map when it is constructed.
 * Links that do not start with the app's own scheme are treated as web pages. For scheme links,
 * the text between the scheme and '?' names a target kind, which is mapped to a RecType code, and
 * the query string is split into key/value pairs. Results land in the public recType and params
 * fields; parsing runs once, so changing url afterwards does not update them.
 */
package com.belnomex.bevatingting.beans.recommend;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class RecUrl {
    /**
     * String codes a link can resolve to. parseUrl only ever sets Web, Track, Album, Scene,
     * Product, ProductCat and Anchor; it never produces the other codes.
     */
    public static class RecType{
        public static final String Track = "2";
        public static final String Album = "1";
        public static final String Web = "3";
        public static final String Download = "4";
        public static final String Image = "5";
        public static final String Tag = "6";
        public static final String Scene = "7";
        public static final String Banner = "8";
        public static final String Product = "9";
        public static final String ProductCat = "10";
        public static final String Anchor = "11";
        public static final String Popular = "12";
    }

    public static class RecUrlScheme{
        public final static String Url_Header = "bevatt://";

        public final static String Url_Album = "album";
        public final static String Url_Track = "song";
        public final static String Url_scene = "scene";
        public final static String Url_Product = "product";
        public final static String Url_ProductCat = "pcategory";
        public final static String Url_Anchor = "anchor";
    }

    public static class RecUrlOpt{
        public final static String play = "play";
        public final static String intro = "intro";
        public final static String list = "list";
    }

    public String recType = "";
    public String url = "";
    /**
     * Stays null unless the link has a non-empty query string after '?'.
     */
    public Map<String,String> params;

    public RecUrl(String url){
        this.url = url;
        parseUrl();
    }

    /**
     * 这里会对url进行解析，得到他的type和参数
     */
    private void parseUrl(){
        // A null or empty url skips parsing, leaving recType as "" and params null.
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith(RecUrlScheme.Url_Header)) {
                recType = RecType.Web;
            } else {
                try {
                    int indexP = url.indexOf('?');
                    if (indexP > RecUrlScheme.Url_Header.length()) {
                        String type = url.substring(RecUrlScheme.Url_Header.length(), indexP);
                        String param = (indexP + 1) >= url.length() ? "" : url.substring(indexP + 1);
                        // An unknown type name matches no case and leaves recType as "", but its
                        // params are still parsed.
                        switch (type) {
                            case RecUrlScheme.Url_Track:
                                recType = RecType.Track;
                                break;
                            case RecUrlScheme.Url_Album:
                                recType = RecType.Album;
                                break;
                            case RecUrlScheme.Url_scene:
                                recType = RecType.Scene;
                                break;
                            case RecUrlScheme.Url_Product:
                                recType = RecType.Product;
                                break;
                            case RecUrlScheme.Url_ProductCat:
                                recType = RecType.ProductCat;
                                break;
                            case RecUrlScheme.Url_Anchor:
                                recType = RecType.Anchor;
                                break;
                        }
                        if (!TextUtils.isEmpty(param)) {
                            params = new HashMap<String, String>();
                            String[] pairs = param.split("&");
                            for (String pair : pairs) {
                                String[] keyValue = pair.split("=");
                                // Pairs without exactly one '=' are dropped, such as "flag" or
                                // "a=b=c". Because split drops trailing empty strings, "k=" yields
                                // one element and is dropped too. A key repeated later overwrites
                                // the earlier value.
                                if (keyValue.length == 2) {
                                    params.put(keyValue[0], keyValue[1]);
                                }
                            }
                        }
                    } else {
                        recType = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // getDeclaredFields lists only recType, url and params, one name:value per line. The
        // constants sit in nested classes, so they are not included.
        Field[] fields = this.getClass().getDeclaredFields();
        for(Field f:fields){
            try {
                stringBuilder.append(f.getName()).append(":").append(f.get(this)).append('\n');
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }
}
