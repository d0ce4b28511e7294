package com.belnomex.bevatingting.beans.chat;

/**
 * 返回的上传Cloud的Token
 * {
 * "result:"success",                        //结果
 * "data":{
 * "upToken": "upToken由服务端生成",        //upToken格式请参考七牛官方说明文档
 * "expire":"600"                            //失效时间10分钟
 * }
 * }
 */


public class CloudStorage {
    /**
     * Both values are kept as text as returned. expire must be parsed before use.
     */
    public String upToken = "";
    public String expire = "";
}
