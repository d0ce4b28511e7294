package com.belnomex.bevatingting.beans.tag;

import com.belnomex.bevatingting.beans.media.Playlist;
import java.util.List;

/**
 * A page of playlists of a tag; hasMore is "Y" while more pages follow.
 */
public class Tag {
    public List<Playlist> plists;
    public String hasMore = "";
    public String count = "";
}
