/*
 * Reads the animation list at dir/img/list.json and builds a map from animation name to its parsed
 * atlas details. The file must hold an "anims" array, and each element is itself a JSON string
 * that the constructor parses. A bad element is only logged and skipped, but a missing file or
 * malformed top level makes initWithPath return null instead of a map.
 */
package com.belnomex.bevatingting.game.bean;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAnimInfo {
    public String img;
    public String animName;
    public String atlasName;
    public String atlas;
    public int num;


    private GameAnimInfo(){
    }

    public GameAnimInfo(String json, String dir) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        img = jsonObject.getString("img");
        atlas = jsonObject.getString("atlas");
        atlasName = jsonObject.getString("atlasName");
        animName = jsonObject.getString("animName");
        num = jsonObject.getInt("num");
    }

    public static Map<String, GameAnimInfo> initWithPath(String dir){
        String path = dir+ File.separator + "img"+ File.separator + "list.json";
        Map<String, GameAnimInfo> map = null;
        try {
            String json = Gdx.files.internal(path).readString();
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("anims");
            map = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // getString requires each array element to be a JSON string, not an embedded
                    // object; a later entry with the same animName replaces an earlier one.
                    GameAnimInfo gameAnimInfo = new GameAnimInfo(jsonArray.getString(i), dir);
                    map.put(gameAnimInfo.animName,gameAnimInfo);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            map = null;
        }
        return map;
    }

}
