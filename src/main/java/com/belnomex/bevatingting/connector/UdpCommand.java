package com.belnomex.bevatingting.connector;

/**
 * Texts of the LAN protocol with the story speakers. A speaker answers the keep-alive broadcast
 * with "&lt;type&gt;:keepalive:&lt;dsn&gt;".
 */
public class UdpCommand {
    public static final String KeepAlive = "keepalive";

    public static String getKeepAliveStr() {
        return "app:" + KeepAlive;
    }
}
