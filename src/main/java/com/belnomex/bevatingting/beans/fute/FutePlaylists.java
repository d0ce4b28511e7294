/*
 * Holds a list of FutePlaylist entries in its plists field.
 */
package com.belnomex.bevatingting.beans.fute;

import java.util.List;

public class FutePlaylists {
    public List<FutePlaylist> plists;
}
