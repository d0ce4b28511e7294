package com.belnomex.bevatingting.beans.chat;

/**
 * 聊天消息返回的结果
 * <p/>
 * 服务器时间戳
 * "time": "1428976585551"
 */
public class ChatCmdResult {
    /**
     * Held as text as in the sample; parse it before any numeric comparison.
     */
    public String time = "";
}
