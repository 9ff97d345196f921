package com.media.tronplayer;

/**
 * Stand-in for the media player's url helper, which no registry serves: switches an http url to
 * https.
 */
public class VideoUrlUtils {
    public static String getHttpsUrl(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }
}
