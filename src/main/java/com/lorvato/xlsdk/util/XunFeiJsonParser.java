package com.lorvato.xlsdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads iFlytek dictation ("iat") results. A chunk is {"ws":[{"cw":[{"w":word},...]},...]}, where
 * each position's "cw" lists the candidate words (asr_wbest); candidate n of a chunk joins the n-th
 * word of every position (the first word where a position has fewer).
 */
public class XunFeiJsonParser {

    /**
     * The candidate sentences of one chunk, best first: a JSON array of strings. A chunk without
     * words gives [""]; text that is not a chunk gives an empty array.
     */
    public static JSONArray parseIatResult(String iatJson) {
        JSONArray sentences = new JSONArray();
        try {
            JSONArray ws = new JSONObject(iatJson).optJSONArray("ws");
            int candidates = 1;
            for (int i = 0; ws != null && i < ws.length(); i++) {
                candidates = Math.max(candidates, ws.getJSONObject(i).getJSONArray("cw").length());
            }
            for (int n = 0; n < candidates; n++) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; ws != null && i < ws.length(); i++) {
                    JSONArray cw = ws.getJSONObject(i).getJSONArray("cw");
                    if (cw.length() > 0) {
                        sb.append(cw.getJSONObject(n < cw.length() ? n : 0).optString("w"));
                    }
                }
                sentences.put(sb.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return sentences;
    }

    /**
     * Joins the chunks of one utterance (each an array from parseIatResult) into the candidate
     * sentences [{"content":sentence},...], best first.
     */
    public static JSONArray parseFinalResult(JSONArray chunks) {
        JSONArray results = new JSONArray();
        try {
            int candidates = 0;
            for (int i = 0; i < chunks.length(); i++) {
                candidates = Math.max(candidates, chunks.getJSONArray(i).length());
            }
            for (int n = 0; n < candidates; n++) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < chunks.length(); i++) {
                    JSONArray chunk = chunks.getJSONArray(i);
                    if (chunk.length() > 0) {
                        sb.append(chunk.getString(n < chunk.length() ? n : 0));
                    }
                }
                results.put(new JSONObject().put("content", sb.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }
}
