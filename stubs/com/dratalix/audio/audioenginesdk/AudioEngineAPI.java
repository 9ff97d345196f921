// Stand-in for the audio engine SDK's library loader, which needs native code: it tries the
// engine's native libraries and reports whether they loaded (they are absent on a host JVM).
package com.dratalix.audio.audioenginesdk;

public class AudioEngineAPI {
    /** Loads one native library by name. */
    public interface LibraryLoader {
        void loadLibrary(String name) throws Throwable;
    }

    private static volatile boolean audioEngineLoaded = false;

    /** Loads audio_engine (and tronav); a null loader uses System.loadLibrary. False while they can't load. */
    public static synchronized boolean loadLibrariesOnce(LibraryLoader loader) {
        if (audioEngineLoaded) {
            return true;
        }
        try {
            load(loader, "tronav");
            load(loader, "audio_engine");
            audioEngineLoaded = true;
        } catch (Throwable t) {
            audioEngineLoaded = false;
        }
        return audioEngineLoaded;
    }

    private static void load(LibraryLoader loader, String name) throws Throwable {
        if (loader != null) {
            loader.loadLibrary(name);
        } else {
            System.loadLibrary(name);
        }
    }
}
