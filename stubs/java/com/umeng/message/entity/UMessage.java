/*
 * Stand-in for Umeng push (com.umeng.message.entity.UMessage), which no registry serves.
 * Reads a push message in Umeng's JSON form:
 * {"msg_id":"..","display_type":"notification"|"custom",
 *  "body":{"ticker":"..","title":"..","text":"..","after_open":"go_app"|"go_custom"|..,"custom":".."}}
 * Missing strings read as "".
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String msg_id;
    public String display_type;
    public String ticker;
    public String title;
    public String text;
    public String after_open;
    public String custom;

    public UMessage(JSONObject json) throws JSONException {
        msg_id = json.optString("msg_id");
        display_type = json.getString("display_type");
        JSONObject body = json.getJSONObject("body");
        ticker = body.optString("ticker");
        title = body.optString("title");
        text = body.optString("text");
        after_open = body.optString("after_open");
        custom = body.optString("custom");
    }
}
