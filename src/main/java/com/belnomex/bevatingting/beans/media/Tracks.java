/*
 * Wrapper that the HTTP layer parses a track list response into.
 */
package com.belnomex.bevatingting.beans.media;

import java.util.List;

public class Tracks {
    public List<Track> tracks;
}
