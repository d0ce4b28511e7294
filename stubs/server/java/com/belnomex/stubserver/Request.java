/*
 * Parses one HTTP request: host, path and query come from the target, query and url-encoded or
 * multipart form fields are gathered into params, and file parts into files.
 */
package com.belnomex.stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's content servers (see StubServer): one parsed HTTP request.
 * The host comes from the absolute URI a proxy client sends, else from the Host header (or the
 * CONNECT target inside a tunnel). Query and form fields (url-encoded or multipart) are merged
 * into params; multipart file parts are kept in files.
 */
final class Request {

    final String method;
    final String host;
    final String path;
    final String query;
    final Map<String, String> headers;
    final byte[] body;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    Request(String method, String target, Map<String, String> headers, byte[] body, String tunnelHost) {
        this.method = method;
        this.headers = headers;
        this.body = body;
        String host = tunnelHost;
        String rest = target;
        int scheme = target.indexOf("://");
        if (scheme > 0 && scheme < 8) {
            int slash = target.indexOf('/', scheme + 3);
            int q = target.indexOf('?', scheme + 3);
            int end = slash < 0 ? (q < 0 ? target.length() : q) : (q < 0 ? slash : Math.min(slash, q));
            host = target.substring(scheme + 3, end);
            rest = target.substring(end);
        } else if (host == null) {
            host = headers.get("host");
        }
        this.host = stripPort(host == null ? "" : host).toLowerCase(Locale.ROOT);
        int q = rest.indexOf('?');
        String p = q < 0 ? rest : rest.substring(0, q);
        this.path = p.isEmpty() ? "/" : p;
        this.query = q < 0 ? "" : rest.substring(q + 1);
        parseForm(query);
        String type = header("content-type").toLowerCase(Locale.ROOT);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            if (b >= 0) {
                String boundary = headers.get("content-type").substring(b + "boundary=".length()).trim();
                int semi = boundary.indexOf(';');
                if (semi >= 0) {
                    boundary = boundary.substring(0, semi);
                }
                parseMultipart(boundary.replace("\"", ""));
            }
        }
    }

    String header(String name) {
        String value = headers.get(name);
        return value == null ? "" : value;
    }

    String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    /** An integer parameter; a missing, unfilled ("{start}") or bad value gives the default. */
    int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String stripPort(String host) {
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(0, end + 1) : host;
        }
        int colon = host.lastIndexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private void parseForm(String text) {
        if (text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a bad % escape;
        // such text is kept undecoded here instead.
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart(String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
            marks.add(i);
        }
        for (int m = 0; m + 1 < marks.size(); m++) {
            int start = marks.get(m) + delimiter.length;
            int end = marks.get(m + 1);
            // Each part sits between "\r\n" after the delimiter and "\r\n" before the next one.
            if (start + 2 > end) {
                continue;
            }
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                continue;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, end - 2);
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = attribute(partHeaders, "name");
            String fileName = attribute(partHeaders, "filename");
            if (name == null) {
                continue;
            }
            if (fileName != null) {
                files.put(name, new Part(fileName, data));
            } else {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String partHeaders, String attr) {
        // Attribute names match in any case, but the value is cut from the original headers; a
        // value written without quotes is not found and gives null.
        String lower = partHeaders.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int i = lower.indexOf(attr + "=\"", from);
            if (i < 0) {
                return null;
            }
            // "name=" must not match the tail of "filename=".
            if (i == 0 || !Character.isLetter(lower.charAt(i - 1))) {
                int s = i + attr.length() + 2;
                int e = partHeaders.indexOf('"', s);
                return e < 0 ? null : partHeaders.substring(s, e);
            }
            from = i + 1;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
