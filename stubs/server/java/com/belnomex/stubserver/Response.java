/*
 * Holds one HTTP status, headers and body, with helpers for JSON envelopes.
 */
package com.belnomex.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's content servers (see StubServer): one HTTP response. JSON
 * replies use the app's envelope {"result":"success","data":...}; failures carry result "fail"
 * and an HTTP error status, so the app's HTTP helper reports them as errors.
 */
final class Response {

    final int status;
    final Map<String, String> headers = new LinkedHashMap<>();
    final byte[] body;

    Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.body = body;
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
    }

    Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    static Response json(int status, Object value) {
        return new Response(status, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Response data(Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("result", "success");
        envelope.put("data", data);
        return json(200, envelope);
    }

    static Response fail(int status, String message) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("result", "fail");
        envelope.put("message", message);
        return json(status, envelope);
    }

    static Response text(int status, String contentType, String text) {
        return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            case 502: return "Bad Gateway";
            // Codes not listed, such as 500, get "Error" (or "OK" below 400) instead of their
            // standard reason phrase.
            default: return status < 400 ? "OK" : "Error";
        }
    }
}
