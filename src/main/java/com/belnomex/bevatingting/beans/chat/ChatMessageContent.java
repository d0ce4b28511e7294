/*
 * Holds the audio link and duration, both as strings, of a voice chat message.
 */
package com.belnomex.bevatingting.beans.chat;


public class ChatMessageContent {
    public String audioUrl = "";
    public String duration = "";
}
