package com.media.tronplayer;

/**
 * Stand-in for the in-house media player's Java entry, which needs native code (libtronplayer).
 * Only the library check is called; it loads the library on first use and keeps the outcome.
 */
public class TronMediaPlayer {
    private static volatile Boolean libLoaded;

    public static boolean isLibLoaded() {
        if (libLoaded == null) {
            synchronized (TronMediaPlayer.class) {
                if (libLoaded == null) {
                    boolean loaded;
                    try {
                        System.loadLibrary("tronplayer");
                        loaded = true;
                    } catch (Throwable e) {
                        loaded = false;
                    }
                    libLoaded = loaded;
                }
            }
        }
        return libLoaded;
    }
}
