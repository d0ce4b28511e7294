/*
 * Answers the app's family-chat and device calls, Qiniu's zone query, form upload and upload log,
 * and the voice SDK's user service and recording store, from in-memory state seeded from chat.json
 * and the catalog's config. Unlike the real services, the groups, commands and uploaded bytes live
 * only in this object and are lost when the process ends.
 */
package com.belnomex.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the app's content servers (see StubServer): the family-chat service
 * (groups, upload token, commands; every POST checks the MD5 "sign" that ChatController.getSign
 * builds with the config's hash), the Qiniu cloud storage that com.qiniu.android.storage.
 * UploadManager talks to (zone query on uc.qbox.me over https, form upload on the upload host,
 * upload log on uplog.qbox.me; the uploaded file is then served from the bucket's media host),
 * the device endpoints, and for the voice SDK its user service (which refuses every app) and its
 * recording store (recordings.example).
 */
final class Chat {

    private final String mHash;
    private final Map<String, Object> mQiniu;
    private final Map<String, Object> mUserService;
    private final Map<String, Map<String, Object>> mGroups = new LinkedHashMap<>();
    private final List<Map<String, Object>> mCommands = new ArrayList<>();
    private final Map<String, byte[]> mUploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private int mNextId = 100;

    @SuppressWarnings("unchecked")
    Chat(File dataDir, Catalog catalog) throws IOException {
        mHash = catalog.hash();
        mQiniu = (Map<String, Object>) catalog.config().get("qiniu");
        mUserService = (Map<String, Object>) catalog.config().get("userService");
        Map<String, Object> chat = (Map<String, Object>) Catalog.read(dataDir, "chat.json");
        for (Object o : (List<Object>) chat.get("groups")) {
            Map<String, Object> g = (Map<String, Object>) o;
            Map<String, Object> group = group(Catalog.str(g.get("id")), Catalog.str(g.get("dsn")),
                    Catalog.str(g.get("name")), "");
            for (Object u : (List<Object>) g.get("users")) {
                Map<String, Object> user = (Map<String, Object>) u;
                addUser(group, Catalog.str(user.get("userId")), Catalog.str(user.get("uuid")),
                        Catalog.str(user.get("nickName")), Catalog.str(user.get("head")));
            }
            mGroups.put(Catalog.str(g.get("dsn")), group);
        }
    }

    String userServiceHost() {
        return Catalog.str(mUserService.get("host"));
    }

    String upHost() {
        return Catalog.str(mQiniu.get("upHost"));
    }

    String mediaHost() {
        return Catalog.str(mQiniu.get("mediaHost"));
    }

    // ---- chat service on api.example/ting/v3/chat/... and /device/... ----

    @SuppressWarnings("unchecked")
    synchronized Response api(Request request) {
        String p = request.path;
        if (p.equals("/ting/v3/chat/uptoken")) {
            Map<String, Object> storage = new LinkedHashMap<>();
            storage.put("upToken", newUpToken());
            storage.put("expire", Catalog.str(mQiniu.get("expire")));
            return Response.data(single("cloudstorage", storage));
        }
        if (p.equals("/ting/v3/chat/command/list")) {
            List<Object> list = new ArrayList<>();
            long since = parseLong(request.param("time"));
            for (Map<String, Object> c : mCommands) {
                if (c.get("dsn").equals(request.param("dsn")) && parseLong((String) c.get("cTime")) > since) {
                    list.add(c);
                }
            }
            return Response.data(single("commands", list));
        }
        if (!p.startsWith("/ting/v3/chat/") && !p.startsWith("/ting/v3/device/")) {
            return null;
        }
        if (!request.method.equals("POST")) {
            return Response.fail(405, "POST expected");
        }
        if (!signOk(request)) {
            return Response.fail(403, "sign error");
        }
        String dsn = request.param("dsn");
        Map<String, Object> group = mGroups.get(dsn);
        switch (p.substring("/ting/v3/".length())) {
            case "chat/group/create":
            case "chat/group/join":
                if (dsn.isEmpty() || request.param("uuid").isEmpty()) {
                    return Response.fail(400, "dsn and uuid required");
                }
                if (group == null) {
                    if (p.endsWith("join")) {
                        return Response.fail(404, "no group for this device");
                    }
                    group = group("g" + (mNextId++), dsn, request.param("nickName") + "的家庭群", "");
                    mGroups.put(dsn, group);
                }
                Map<String, Object> user = addUser(group, null, request.param("uuid"),
                        request.param("nickName"), request.param("head"));
                Map<String, Object> info = (Map<String, Object>) group.get("info");
                if (Catalog.str(info.get("manager")).isEmpty()) {
                    info.put("manager", user.get("userId"));
                }
                return Response.data(chatGroup(group, user));
            case "chat/group/quit":
                if (group == null) {
                    return Response.fail(404, "no group for this device");
                }
                users(group).removeIf(u -> u.get("userId").equals(request.param("userId"))
                        || u.get("uuid").equals(request.param("uuid")));
                return Response.data(single("groupUsers", users(group)));
            case "chat/group/name":
                if (group == null) {
                    return Response.fail(404, "no group for this device");
                }
                ((Map<String, Object>) group.get("info")).put("name", request.param("name"));
                return Response.data(single("group", group.get("info")));
            case "chat/group/dissolve":
                if (mGroups.remove(dsn) == null) {
                    return Response.fail(404, "no group for this device");
                }
                return Response.data(single("dsn", dsn));
            case "chat/command/send":
                return sendCommand(request, group);
            case "device/bind":
            case "device/sn":
                Map<String, Object> device = new LinkedHashMap<>();
                device.put("dsn", dsn);
                device.put("sn", request.param("sn"));
                return Response.data(device);
            default:
                return null;
        }
    }

    private Response sendCommand(Request request, Map<String, Object> group) {
        if (group == null) {
            return Response.fail(404, "no group for this device");
        }
        boolean member = false;
        for (Map<String, Object> u : users(group)) {
            member |= u.get("userId").equals(request.param("userId"));
        }
        if (!member) {
            return Response.fail(403, "user not in group");
        }
        if (request.param("commandId").isEmpty() || request.param("content").isEmpty()) {
            return Response.fail(400, "commandId and content required");
        }
        Object content;
        try {
            content = Json.parse(request.param("content"));
        } catch (IllegalArgumentException e) {
            return Response.fail(400, "content is not JSON");
        }
        String time = String.valueOf(System.currentTimeMillis());
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("userId", request.param("userId"));
        command.put("device", request.param("device"));
        command.put("commandId", request.param("commandId"));
        command.put("dsn", request.param("dsn"));
        command.put("cTime", time);
        command.put("content", content);
        mCommands.add(command);
        return Response.data(single("time", time));
    }

    /** ChatController.getSign: sorted keys, empty values left out, "k=v" joined by "&", + hash, MD5. */
    private boolean signOk(Request request) {
        List<String> keys = new ArrayList<>(request.params.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = request.params.get(key);
            if (value == null || value.isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : "&").append(key).append('=').append(value);
        }
        sb.append(mHash);
        return md5(sb.toString()).equalsIgnoreCase(request.param("sign"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static Map<String, Object> group(String id, String dsn, String name, String manager) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", id);
        info.put("dsn", dsn);
        info.put("name", name);
        info.put("manager", manager);
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("info", info);
        group.put("users", new ArrayList<Map<String, Object>>());
        return group;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> users(Map<String, Object> group) {
        return (List<Map<String, Object>>) group.get("users");
    }

    /** Adds the user, or updates the one with the same uuid (a phone joins once per group). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> addUser(Map<String, Object> group, String userId, String uuid,
                                        String nickName, String head) {
        Map<String, Object> user = null;
        for (Map<String, Object> u : users(group)) {
            if (u.get("uuid").equals(uuid)) {
                user = u;
            }
        }
        if (user == null) {
            user = new LinkedHashMap<>();
            user.put("userId", userId != null ? userId : "u" + (mNextId++));
            user.put("uuid", uuid);
            user.put("groupId", ((Map<String, Object>) group.get("info")).get("id"));
            users(group).add(user);
        }
        user.put("nickName", nickName);
        user.put("head", head);
        return user;
    }

    private static Map<String, Object> chatGroup(Map<String, Object> group, Map<String, Object> user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user", user);
        m.put("group", group.get("info"));
        m.put("groupUsers", users(group));
        return m;
    }

    // ---- Qiniu ----

    private String newUpToken() {
        long deadline = System.currentTimeMillis() / 1000 + parseLong(Catalog.str(mQiniu.get("expire")));
        String policy = "{\"scope\":\"" + mQiniu.get("bucket") + "\",\"deadline\":" + deadline + "}";
        String encoded = b64(policy.getBytes(StandardCharsets.UTF_8));
        return mQiniu.get("accessKey") + ":" + hmac(encoded) + ":" + encoded;
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Catalog.str(mQiniu.get("secretKey")).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    /** Null when the token is ours, signed right and not expired; else the reason. */
    private String tokenError(String token) {
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[0].equals(mQiniu.get("accessKey")) || !hmac(parts[2]).equals(parts[1])) {
            return "bad token";
        }
        try {
            Map<?, ?> policy = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
            if (((Number) policy.get("deadline")).longValue() < System.currentTimeMillis() / 1000) {
                return "expired token";
            }
            // Only the bucket part of the scope is compared, so a token scoped to "bucket:key"
            // also accepts an upload under any other key here; Qiniu rejects an upload whose key
            // differs from the one named in the scope.
            if (!Catalog.str(policy.get("scope")).split(":")[0].equals(mQiniu.get("bucket"))) {
                return "bad scope";
            }
        } catch (RuntimeException e) {
            return "bad token";
        }
        return null;
    }

    private static Response qiniu(int status, Object body) {
        return Response.json(status, body)
                .header("X-Reqid", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
                .header("X-Log", "stub");
    }

    /** uc.qbox.me: the zone query UploadManager's AutoZone sends before uploading. */
    Response zone(Request request) {
        if (!request.path.equals("/v2/query")) {
            return qiniu(404, single("error", "no such api"));
        }
        if (!request.param("ak").equals(mQiniu.get("accessKey")) || !request.param("bucket").equals(mQiniu.get("bucket"))) {
            return qiniu(631, single("error", "no such bucket"));
        }
        Map<String, Object> up = new LinkedHashMap<>();
        // Each of the four kinds lists the one configured upHost as "main", with no "backup" hosts
        // and no "io" entry, whereas Qiniu's zone answer names separate accelerated and source
        // upload hosts.
        for (String kind : new String[]{"acc", "src", "old_acc", "old_src"}) {
            List<Object> main = new ArrayList<>();
            main.add(upHost());
            up.put(kind, single("main", main));
        }
        Map<String, Object> zone = new LinkedHashMap<>();
        zone.put("ttl", 86400);
        zone.put("up", up);
        return qiniu(200, zone);
    }

    /** uplog.qbox.me: the SDK's upload statistics; accepted and dropped. */
    Response uploadLog(Request request) {
        return qiniu(200, new LinkedHashMap<String, Object>());
    }

    /** The upload host: a multipart form with token, file and an optional key and crc32. */
    Response upload(Request request) {
        if (!request.method.equals("POST") || !request.path.equals("/")) {
            return qiniu(404, single("error", "only form upload to / is served"));
        }
        String error = tokenError(request.param("token"));
        if (error != null) {
            return qiniu(401, single("error", error));
        }
        Request.Part file = request.files.get("file");
        if (file == null || file.data.length == 0) {
            return qiniu(400, single("error", "file is empty"));
        }
        if (!request.param("crc32").isEmpty()) {
            CRC32 crc = new CRC32();
            crc.update(file.data);
            if (crc.getValue() != parseLong(request.param("crc32"))) {
                return qiniu(406, single("error", "crc32 not match"));
            }
        }
        String hash = etag(file.data);
        String key = request.params.containsKey("key") ? request.param("key") : hash;
        mUploads.put(key, file.data);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("key", key);
        body.put("hash", hash);
        body.put("url", "http://" + mediaHost() + "/" + key);
        return qiniu(200, body);
    }

    /** Qiniu's etag of a file under 4 MB: 0x16 then its SHA-1, url-safe Base64. */
    private static String etag(byte[] data) {
        try {
            // The 0x16-plus-SHA-1 form is applied to data of any size here, while Qiniu hashes
            // files above 4 MB block by block and tags the result with 0x96, so a large upload
            // gets a different hash than Qiniu would report.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
            byte[] tagged = new byte[sha1.length + 1];
            tagged[0] = 0x16;
            System.arraycopy(sha1, 0, tagged, 1, sha1.length);
            return b64(tagged);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bucket's media host: uploaded files by key. */
    Response uploaded(Request request) {
        byte[] data = mUploads.get(request.path.substring(1));
        if (data == null) {
            return Response.fail(404, "no such key");
        }
        // Every key is served as audio/mpeg whatever was uploaded, where Qiniu serves a file with
        // the MIME type stored for it at upload.
        return Media.serve(request, "audio/mpeg", data);
    }

    /** recordings.example: the voice SDK's recording store; PUT keeps a file, GET serves it back. */
    Response recording(Request request) {
        if (request.method.equals("PUT")) {
            if (request.body.length == 0) {
                return Response.fail(400, "empty file");
            }
            mUploads.put("recordings:" + request.path, request.body);
            return Response.json(200, single("url", "http://recordings.example" + request.path));
        }
        byte[] data = mUploads.get("recordings:" + request.path);
        return data == null ? Response.fail(404, "no such recording") : Media.serve(request, "audio/wav", data);
    }

    // ---- voice SDK user service ----

    /** Registration check of the voice SDK: always "unregistered app", whatever is asked. */
    Response userService(Request request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", Catalog.str(mUserService.get("code")));
        body.put("message", Catalog.str(mUserService.get("message")));
        body.put("content", "");
        return Response.json(200, body);
    }
}
