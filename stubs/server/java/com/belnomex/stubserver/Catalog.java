package com.belnomex.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Part of the stand-in for the app's content servers (see StubServer): the content API on
 * api.example, the config file on config(-debug).example, and the files on img/media/live/share/
 * shop.example. Every answer is built from the data set in stubs/server/data (tags, anchors,
 * playlists, tracks, products, recommendations, live programs, car playlists) and the request's
 * parameters, with the field names the app's beans read.
 */
final class Catalog {

    static final String IMG = "http://img.example/pic/";
    static final String MEDIA = "http://media.example/mp3/";

    private final Map<String, Object> mConfig;
    private final Map<String, Map<String, Object>> mTags;
    private final Map<String, Map<String, Object>> mAnchors;
    private final Map<String, Map<String, Object>> mPlists;
    private final Map<String, Map<String, Object>> mTracks;
    private final Map<String, Map<String, Object>> mCategories;
    private final Map<String, Map<String, Object>> mProducts;
    private final Map<String, Map<String, Object>> mApps;
    private final Map<String, Object> mRecommends;
    private final Map<String, Object> mLive;
    private final Map<String, Object> mCar;
    private final Map<String, byte[]> mImages = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private final Map<String, byte[]> mMp3s = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    @SuppressWarnings("unchecked")
    Catalog(File dataDir) throws IOException {
        mConfig = (Map<String, Object>) read(dataDir, "config.json");
        mTags = byId((List<Object>) read(dataDir, "tags.json"));
        mAnchors = byId((List<Object>) read(dataDir, "anchors.json"));
        mPlists = byId((List<Object>) read(dataDir, "playlists.json"));
        mTracks = byId((List<Object>) read(dataDir, "tracks.json"));
        Map<String, Object> products = (Map<String, Object>) read(dataDir, "products.json");
        mCategories = byId((List<Object>) products.get("categories"));
        mProducts = byId((List<Object>) products.get("products"));
        mRecommends = (Map<String, Object>) read(dataDir, "recommends.json");
        mApps = byId((List<Object>) mRecommends.get("apps"));
        mLive = (Map<String, Object>) read(dataDir, "live.json");
        mCar = (Map<String, Object>) read(dataDir, "car.json");
    }

    static Object read(File dir, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byId(List<Object> list) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Object o : list) {
            Map<String, Object> item = (Map<String, Object>) o;
            map.put(str(item.get("id")), item);
        }
        return map;
    }

    static String str(Object o) {
        if (o instanceof Double && ((Double) o) == Math.floor((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? "" : o.toString();
    }

    Map<String, Object> config() {
        return mConfig;
    }

    String hash() {
        return str(mConfig.get("hash"));
    }

    // ---- config host ----

    Response configFile(Request request) {
        if (!request.path.equals("/ting/v3/entrance/config-pf2-v3.json")) {
            return Response.fail(404, "no such config file");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("systemUrl", mConfig.get("systemUrl"));
        data.put("splash", mConfig.get("splash"));
        data.put("hash", hash());
        return Response.data(data);
    }

    // ---- api.example ----

    Response api(Request request) {
        String p = request.path;
        if (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        if (!p.startsWith("/ting/v3/")) {
            return Response.fail(404, "no such endpoint");
        }
        switch (p.substring("/ting/v3/".length())) {
            case "rec/home":
                return Response.data(recommends(listOf(mRecommends.get("home"))));
            case "rec/content":
                return Response.data(recommends(listOf(mRecommends.get("content"))));
            case "rec/search":
                return Response.data(recommends(listOf(mRecommends.get("search"))));
            case "rec/anchors":
                return Response.data(hotAnchors());
            case "rec/app":
                return Response.data(recApps());
            case "anchors":
                return Response.data(anchors(request));
            case "anchor":
                return anchorInfo(request.param("anchorId"));
            case "tag/plists":
                return plistsByTag(request);
            case "tag/tracks":
                return tracksByTag(request, false);
            case "tag/tracks/shuffle":
                return tracksByTag(request, true);
            case "age/plists":
                return Response.data(plistsByAge(request));
            case "plist":
                return plistInfo(request.param("plistId"));
            case "plist/tracks":
                return plistTracks(request);
            case "products":
                return productsByCategory(request);
            case "search":
                return Response.data(search(request));
            case "tracks":
                return tracksByIds(request);
            case "live/programs":
                return Response.data(single("programs", mLive.get("programs")));
            case "car/plists":
                return Response.data(carPlists(request));
            case "tags":
            case "tags/hot":
                return Response.data(tags(p.endsWith("hot")));
            default:
                return null;
        }
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object o) {
        return o == null ? new ArrayList<Object>() : (List<Object>) o;
    }

    /** The slice [start, start+num) and "Y"/"N" for whether more follow (callers compare "Y"). */
    private static <T> List<T> page(List<T> all, Request request, Map<String, Object> out, int defNum) {
        int start = Math.max(0, request.intParam("start", 0));
        int num = request.intParam("num", defNum);
        if (num < 0) {
            num = defNum;
        }
        int end = (int) Math.min((long) start + num, all.size());
        List<T> slice = start >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(start, end));
        out.put("count", String.valueOf(all.size()));
        out.put("hasMore", end < all.size() ? "Y" : "N");
        return slice;
    }

    // ---- beans ----

    Map<String, Object> track(Map<String, Object> t) {
        String id = str(t.get("id"));
        Map<String, Object> plist = mPlists.get(str(t.get("plistId")));
        Map<String, Object> anchor = plist == null ? null : mAnchors.get(str(plist.get("anchorId")));
        String size = String.valueOf(mp3(id).length);
        String mp3Url = MEDIA + id + ".mp3";
        int n = Integer.parseInt(id.replaceAll("\\D", "0")) % 997;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", str(t.get("name")));
        m.put("feeTier", "0");
        m.put("creator", anchor == null ? "" : str(anchor.get("name")));
        m.put("creatorUid", anchor == null ? "" : str(anchor.get("id")));
        m.put("picUrl", IMG + "track/" + id + ".png");
        m.put("singer", str(t.get("singer")));
        m.put("duration", str(t.get("duration")));
        m.put("mp3Url", mp3Url);
        m.put("size", size);
        m.put("playNum", String.valueOf(1000 + n * 37));
        m.put("commentNum", String.valueOf(n % 50));
        m.put("shareNum", String.valueOf(n % 30));
        m.put("favorNum", String.valueOf(n % 200));
        m.put("downNum", String.valueOf(n % 300));
        m.put("gmtPub", plist == null ? "" : str(plist.get("gmtPub")));
        for (String q : new String[]{"l", "n", "h"}) {
            m.put(q + "mp3Url", mp3Url);
            m.put(q + "bit", "32");
            m.put(q + "size", size);
        }
        return m;
    }

    byte[] mp3(String trackId) {
        Map<String, Object> t = mTracks.get(trackId);
        if (t == null) {
            return null;
        }
        byte[] data = mMp3s.get(trackId);
        if (data == null) {
            data = Media.mp3(str(t.get("name")), str(t.get("singer")), Integer.parseInt(str(t.get("duration"))));
            mMp3s.put(trackId, data);
        }
        return data;
    }

    private List<Map<String, Object>> tracksOf(String plistId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : mTracks.values()) {
            if (plistId.equals(str(t.get("plistId")))) {
                list.add(track(t));
            }
        }
        return list;
    }

    Map<String, Object> plist(Map<String, Object> p) {
        String id = str(p.get("id"));
        Map<String, Object> anchor = mAnchors.get(str(p.get("anchorId")));
        List<Map<String, Object>> tracks = tracksOf(id);
        long duration = 0;
        for (Map<String, Object> t : tracks) {
            duration += Long.parseLong(str(t.get("duration")));
        }
        int n = Integer.parseInt(id) % 97;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", str(p.get("name")));
        m.put("description", str(p.get("description")));
        m.put("feeTier", "0");
        m.put("creator", anchor == null ? "" : str(anchor.get("name")));
        m.put("creatorUid", anchor == null ? "" : str(anchor.get("id")));
        m.put("picUrl", IMG + "plist/" + id + ".png");
        m.put("playNum", String.valueOf(5000 + n * 131));
        m.put("trackNum", String.valueOf(tracks.size()));
        m.put("duration", String.valueOf(duration));
        m.put("subscribedNum", String.valueOf(n * 7));
        m.put("commentNum", String.valueOf(n % 40));
        m.put("shareNum", String.valueOf(n % 25));
        m.put("favorNum", String.valueOf(n * 3));
        m.put("downNum", String.valueOf(n * 5));
        m.put("gmtPub", str(p.get("gmtPub")));
        return m;
    }

    private List<Map<String, Object>> plistsWhere(String key, String value) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : mPlists.values()) {
            Object v = p.get(key);
            boolean match = v instanceof List ? ((List<?>) v).contains(value) : value.equals(str(v));
            if (match) {
                list.add(plist(p));
            }
        }
        return list;
    }

    private Map<String, Object> anchor(Map<String, Object> a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", str(a.get("id")));
        m.put("name", str(a.get("name")));
        m.put("picUrl", IMG + "anchor/" + str(a.get("id")) + ".png");
        m.put("description", str(a.get("description")));
        return m;
    }

    private Map<String, Object> product(Map<String, Object> p) {
        Map<String, Object> m = new LinkedHashMap<>();
        String id = str(p.get("id"));
        m.put("id", id);
        m.put("categoryId", str(p.get("categoryId")));
        m.put("name", str(p.get("name")));
        m.put("picUrl", IMG + "product/" + id + ".png");
        m.put("price", str(p.get("price")));
        m.put("itemUrl", "http://shop.example/item/" + id + ".html");
        return m;
    }

    // ---- recommendations ----

    private static final String[] SUB_KEYS = {"name", "url", "picUrl", "gmtPub", "gmtEnd", "type", "word",
            "tagId", "plistId", "anchorId", "trackId", "title"};
    private static final String[] REC_KEYS = {"type", "name", "url", "picUrl", "tagId", "color", "downloadUrl"};

    /** Fields a "kind:id" reference gives: name, picture, link (bevatt:// for in-app pages). */
    private Map<String, Object> ref(String ref) {
        Map<String, Object> m = new LinkedHashMap<>();
        int colon = ref.indexOf(':');
        String kind = ref.substring(0, colon);
        String id = ref.substring(colon + 1);
        Map<String, Object> item;
        switch (kind) {
            case "plist":
                item = need(mPlists, ref, id);
                m.put("type", "1");
                m.put("name", str(item.get("name")));
                m.put("word", str(item.get("description")));
                m.put("plistId", id);
                m.put("url", "bevatt://album?id=" + id);
                break;
            case "track":
                item = need(mTracks, ref, id);
                m.put("type", "2");
                m.put("name", str(item.get("name")));
                m.put("trackId", id);
                m.put("plistId", str(item.get("plistId")));
                m.put("url", "bevatt://song?id=" + id);
                break;
            case "tag":
                item = need(mTags, ref, id);
                m.put("type", "6");
                m.put("name", str(item.get("name")));
                m.put("tagId", id);
                m.put("color", str(item.get("color")));
                m.put("url", "bevatt://scene?id=" + id);
                break;
            case "anchor":
                item = need(mAnchors, ref, id);
                m.put("type", "11");
                m.put("name", str(item.get("name")));
                m.put("word", str(item.get("description")));
                m.put("anchorId", id);
                m.put("url", "bevatt://anchor?id=" + id);
                break;
            case "pcat":
                item = need(mCategories, ref, id);
                m.put("type", "10");
                m.put("name", str(item.get("name")));
                m.put("url", "bevatt://pcategory?id=" + id);
                break;
            case "product":
                item = need(mProducts, ref, id);
                m.put("type", "9");
                m.put("name", str(item.get("name")));
                m.put("title", str(item.get("name")));
                m.put("word", str(item.get("price")));
                m.put("url", "http://shop.example/item/" + id + ".html");
                break;
            case "app":
                item = need(mApps, ref, id);
                m.put("type", "4");
                m.put("name", str(item.get("name")));
                m.put("word", str(item.get("package")));
                m.put("url", "http://apps.example/" + id + ".html");
                m.put("downloadUrl", "http://apps.example/" + id + ".apk");
                break;
            default:
                throw new IllegalArgumentException("unknown reference " + ref);
        }
        m.put("picUrl", IMG + kind + "/" + id + ".png");
        return m;
    }

    private static Map<String, Object> need(Map<String, Map<String, Object>> items, String ref, String id) {
        Map<String, Object> item = items.get(id);
        if (item == null) {
            throw new IllegalArgumentException("data refers to missing " + ref);
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> expand(Map<String, Object> spec, String[] keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, "");
        }
        if (spec.get("ref") != null) {
            Map<String, Object> base = ref(str(spec.get("ref")));
            for (String k : keys) {
                if (base.containsKey(k)) {
                    m.put(k, base.get(k));
                }
            }
        }
        List<Object> subs = null;
        String fill = str(spec.get("fill"));
        if (fill.startsWith("tag:")) {
            Map<String, Object> tag = ref(fill);
            m.put("name", tag.get("name"));
            m.put("tagId", tag.get("tagId"));
            m.put("color", tag.get("color"));
            subs = new ArrayList<>();
            for (Map<String, Object> p : plistsWhere("tagIds", str(tag.get("tagId")))) {
                if (subs.size() < 6) {
                    subs.add(single("ref", "plist:" + p.get("id")));
                }
            }
        } else if (fill.equals("apps")) {
            subs = new ArrayList<>();
            for (String id : mApps.keySet()) {
                subs.add(single("ref", "app:" + id));
            }
        }
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            if (!e.getKey().equals("ref") && !e.getKey().equals("fill") && !e.getKey().equals("subRecs")) {
                m.put(e.getKey(), str(e.getValue()));
            }
        }
        if (spec.get("subRecs") != null) {
            subs = (List<Object>) spec.get("subRecs");
        }
        if (keys == REC_KEYS) {
            List<Object> out = new ArrayList<>();
            for (Object sub : listOf(subs)) {
                out.add(expand((Map<String, Object>) sub, SUB_KEYS));
            }
            m.put("subRecs", out);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> recommends(List<Object> specs) {
        List<Object> out = new ArrayList<>();
        for (Object spec : specs) {
            out.add(expand((Map<String, Object>) spec, REC_KEYS));
        }
        return single("recommends", out);
    }

    private Map<String, Object> hotAnchors() {
        List<Object> specs = new ArrayList<>();
        for (Map<String, Object> a : mAnchors.values()) {
            if (Boolean.TRUE.equals(a.get("hot"))) {
                specs.add(single("ref", "anchor:" + a.get("id")));
            }
        }
        return recommends(specs);
    }

    private Map<String, Object> recApps() {
        List<Object> specs = new ArrayList<>();
        for (String id : mApps.keySet()) {
            specs.add(single("ref", "app:" + id));
        }
        return recommends(specs);
    }

    // ---- lists ----

    private Map<String, Object> anchors(Request request) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> a : mAnchors.values()) {
            all.add(anchor(a));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> slice = page(all, request, out, 60);
        out.put("anchors", slice);
        out.remove("count");
        return out;
    }

    private Response anchorInfo(String id) {
        Map<String, Object> a = mAnchors.get(id);
        if (a == null) {
            return Response.fail(404, "no such anchor");
        }
        Map<String, Object> m = anchor(a);
        m.put("plists", plistsWhere("anchorId", id));
        return Response.data(single("anchor", m));
    }

    private Response plistsByTag(Request request) {
        String tagId = request.param("tagId");
        Map<String, Object> tag = mTags.get(tagId);
        if (tag == null) {
            return Response.fail(404, "no such tag");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", tagId);
        out.put("name", str(tag.get("name")));
        out.put("plists", page(plistsWhere("tagIds", tagId), request, out, 60));
        return Response.data(out);
    }

    private Response tracksByTag(Request request, boolean shuffle) {
        String tagId = request.param("tagId");
        if (!mTags.containsKey(tagId)) {
            return Response.fail(404, "no such tag");
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> p : plistsWhere("tagIds", tagId)) {
            all.addAll(tracksOf(str(p.get("id"))));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (shuffle) {
            Collections.shuffle(all, new Random());
        }
        out.put("tracks", page(all, request, out, 60));
        return Response.data(out);
    }

    private Map<String, Object> plistsByAge(Request request) {
        String age = request.param("age");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> p : mPlists.values()) {
            if (age.isEmpty() || age.startsWith("{") || age.equals(str(p.get("age")))) {
                all.add(plist(p));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("plists", page(all, request, out, 60));
        return out;
    }

    private Response plistInfo(String id) {
        Map<String, Object> p = mPlists.get(id);
        return p == null ? Response.fail(404, "no such playlist") : Response.data(plist(p));
    }

    private Response plistTracks(Request request) {
        String id = request.param("plistId");
        if (!mPlists.containsKey(id)) {
            return Response.fail(404, "no such playlist");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tracks", page(tracksOf(id), request, out, 60));
        return Response.data(out);
    }

    private Response productsByCategory(Request request) {
        String id = request.param("categoryId");
        if (!mCategories.containsKey(id)) {
            return Response.fail(404, "no such category");
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> p : mProducts.values()) {
            if (id.equals(str(p.get("categoryId")))) {
                all.add(product(p));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("products", page(all, request, out, 20));
        return Response.data(out);
    }

    /** Tracks and playlists whose names hold the keyword (case ignored); each list paged alike. */
    private Map<String, Object> search(Request request) {
        String wd = request.param("wd").trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> tracks = new ArrayList<>();
        List<Map<String, Object>> plists = new ArrayList<>();
        if (!wd.isEmpty()) {
            for (Map<String, Object> t : mTracks.values()) {
                if (str(t.get("name")).toLowerCase(Locale.ROOT).contains(wd)) {
                    tracks.add(track(t));
                }
            }
            for (Map<String, Object> p : mPlists.values()) {
                if (str(p.get("name")).toLowerCase(Locale.ROOT).contains(wd)) {
                    plists.add(plist(p));
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> scratch = new LinkedHashMap<>();
        out.put("tracks", page(tracks, request, scratch, 60));
        out.put("plists", page(plists, request, scratch, 60));
        return out;
    }

    private Response tracksByIds(Request request) {
        if (!request.method.equals("POST")) {
            return Response.fail(405, "POST trackIds");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : request.param("trackIds").split(",")) {
            Map<String, Object> t = mTracks.get(id.trim());
            if (t != null) {
                list.add(track(t));
            }
        }
        return Response.data(single("tracks", list));
    }

    private Map<String, Object> carPlists(Request request) {
        int num = request.intParam("num", 8);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object id : listOf(mCar.get("plists"))) {
            Map<String, Object> p = mPlists.get(str(id));
            if (p != null && list.size() < num) {
                Map<String, Object> m = plist(p);
                m.put("tracks", tracksOf(str(id)));
                list.add(m);
            }
        }
        return single("plists", list);
    }

    private Map<String, Object> tags(boolean hotOnly) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : mTags.values()) {
            if (!hotOnly || Boolean.TRUE.equals(t.get("hot"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", str(t.get("id")));
                m.put("name", str(t.get("name")));
                m.put("color", str(t.get("color")));
                m.put("picUrl", IMG + "tag/" + t.get("id") + ".png");
                list.add(m);
            }
        }
        return single("tags", list);
    }

    // ---- file hosts ----

    Response image(Request request) {
        String p = request.path;
        if (!p.startsWith("/pic/") || !(p.endsWith(".png") || p.endsWith(".jpg"))) {
            return Response.fail(404, "no such image");
        }
        boolean splash = p.startsWith("/pic/splash/");
        int w = clamp(request.intParam("w", splash ? 720 : 300));
        int h = clamp(request.intParam("h", splash ? 1280 : 300));
        String key = p + "@" + w + "x" + h;
        byte[] png = mImages.get(key);
        if (png == null) {
            png = Media.png(p, w, h);
            mImages.put(key, png);
        }
        return Media.serve(request, "image/png", png);
    }

    private static int clamp(int v) {
        return Math.max(1, Math.min(v, 2000));
    }

    Response trackFile(Request request) {
        String p = request.path;
        if (p.startsWith("/mp3/") && p.endsWith(".mp3")) {
            byte[] data = mp3(p.substring("/mp3/".length(), p.length() - ".mp3".length()));
            if (data != null) {
                return Media.serve(request, "audio/mpeg", data);
            }
        }
        return Response.fail(404, "no such track file");
    }

    Response liveStream(Request request) {
        if (!request.path.equals("/fm/live.mp3")) {
            return Response.fail(404, "no such stream");
        }
        byte[] data = mMp3s.get("live");
        if (data == null) {
            data = Media.mp3("河狸FM", "贝瓦电台", Integer.parseInt(str(mLive.get("streamSeconds"))));
            mMp3s.put("live", data);
        }
        return Media.serve(request, "audio/mpeg", data);
    }

    /** Share pages (share.example) and shop pages (shop.example): small HTML built from the data. */
    Response page(Request request) {
        String p = request.path;
        String title = null;
        if (p.startsWith("/mp3/share/song/") && p.endsWith(".html")) {
            Map<String, Object> t = mTracks.get(p.substring(16, p.length() - 5));
            title = t == null ? null : str(t.get("name"));
        } else if (p.startsWith("/mp3/share/plist/") && p.endsWith(".html")) {
            Map<String, Object> pl = mPlists.get(p.substring(17, p.length() - 5));
            title = pl == null ? null : str(pl.get("name"));
        } else if (p.startsWith("/item/") && p.endsWith(".html")) {
            Map<String, Object> pr = mProducts.get(p.substring(6, p.length() - 5));
            title = pr == null ? null : str(pr.get("name")) + " ¥" + str(pr.get("price"));
        } else if (p.equals("/redirect/click")) {
            title = "船长铺子";
        } else if (p.endsWith(".html") && mApps.containsKey(p.substring(1, p.length() - 5))) {
            title = str(mApps.get(p.substring(1, p.length() - 5)).get("name"));
        }
        if (title == null) {
            return Response.fail(404, "no such page");
        }
        return Response.text(200, "text/html; charset=utf-8",
                "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
    }
}
