package com.selbero.azimov.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for YouTube links.
 */
public class YouTubeUtility {

    /**
     * Matches the id in watch?v=ID, youtu.be/ID, /embed/ID and /v/ID links.
     */
    private static final Pattern VIDEO_ID = Pattern
            .compile("(?:[?&]v=|youtu\\.be/|/embed/|/v/)([\\w-]{11})");

    /**
     * Returns the video id of a YouTube link, or null when there is none.
     */
    public static String getVideoIdFromFullUrl(String url) {
        if (url == null) {
            return null;
        }
        final Matcher m = VIDEO_ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }
}
