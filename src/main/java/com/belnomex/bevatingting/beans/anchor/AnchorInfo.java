package com.belnomex.bevatingting.beans.anchor;

/**
 * 主播信息
 * <p/>
 * {
 * "anchor": {
 * "anchorId": "afd6f9ab55cd",            //主播ID
 * "anchorName": "...",                    //主播姓名
 * "headPic": "http://...."            //头像图片URL
 * "introduction": "阿斯顿发生",            //主播简介
 * "tracks":"",
 * "programs":""
 * }
 * }
 */
public class AnchorInfo {
    /**
     * Field name matches the "anchor" key of the response shown above.
     */
    public Anchor anchor;
}
