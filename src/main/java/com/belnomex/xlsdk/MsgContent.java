/*
 * Carries one message's data as public strings with no checks. toString joins every field into one
 * labeled line, labeling name as "names" and url as "urls".
 */
package com.belnomex.xlsdk;

/**
 * 传入相关数据
 */
public class MsgContent {

    public String content;
    public String img_url;// 图片URL
    public String name; //URL的名称
    public String url;
    public String type; //content的类型
    public String msg_type;

    @Override
    public String toString() {
        return "content : " + content
                + ",  img_url : " + img_url
                + ",  names : " + name
                + ",  urls : " + url
                + ",  type : " + type
                + ",  msg_type : " + msg_type
                + ",  ";
    }
}
