/*
 * Search results as two lists, tracks and playlists, each null until set.
 */
package com.belnomex.bevatingting.beans.search;

import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import java.util.List;

public class SearchResult {
    public List<Track> tracks;
    public List<Playlist> plists;
}
