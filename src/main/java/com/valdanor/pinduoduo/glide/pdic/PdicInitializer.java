/*
 * Registers the PDIC decoder once per process. init either loads the native library at once, if
 * ImageBusiness reports it ready, or waits for its download. A successful load installs a
 * PdicDecoder as the shared decoder that getDecoder hands out. Both init and the download callback
 * load under the class lock.
 */
package com.valdanor.pinduoduo.glide.pdic;

import android.content.Context;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

public class PdicInitializer {

    private static boolean initialized = false;
    private static boolean libraryLoaded = false;

    /**
     * 注册Pdic
     */
    public static void init() {
        // Unlocked fast path; the check is repeated inside the lock so concurrent first calls run
        // the body only once.
        if (initialized) {
            return;
        }
        synchronized (PdicInitializer.class) {
            if (initialized) {
                return;
            }
            Context context = NewBaseApplication.getContext();
            // If the library is not available yet, a download listener is registered, and it loads
            // the library only when the download succeeded.
            if (ImageBusiness.loadLibrary(context, "PdicDecoder")) {
                loadLibrary(context);
            } else {
                Logger2.i("Image.PdicInit", "start download PdicDecoder");
                ImageBusiness.registerListener("PdicDecoder", new PdicDownloadCallback() {
                    @Override
                    public void onDownloaded(String libName, boolean success) {
                        if (success) {
                            synchronized (PdicInitializer.class) {
                                loadLibrary(NewBaseApplication.getContext());
                            }
                        }
                    }
                });
            }
            // Set in both branches, even if loading failed, so later init calls neither retry nor
            // register a second listener.
            initialized = true;
        }
    }

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    /**
     * libraryLoaded becomes true only after the library loaded and the decoder is set, so true means the decoder is
     * registered.
     */
    private static void loadLibrary(Context context) {
        try {
            // The libraryLoaded guard makes repeated calls, from init and the callback, install
            // the decoder only once.
            if (libraryLoaded || !ImageBusiness.loadLibraryOnce(context, "PdicDecoder")) {
                return;
            }
            setDecoder(new PdicDecoder());
            libraryLoaded = true;
            Logger2.i("Image.PdicInit", "lib PdicDecoder load success");
        } catch (Throwable e) {
            Logger2.e("Image.PdicInit", "loadLibrary PdicDecoder error:" + e);
        }
    }

    /**
     * Volatile so a decoder installed on the download thread is visible to decoding threads.
     */
    private static volatile PdicDecoderApi decoder;

    /**
     * The decoder that PdicBitmapDecoder and the URL rewrite use; null until the library is loaded.
     */
    public static PdicDecoderApi getDecoder() {
        return decoder;
    }

    public static void setDecoder(PdicDecoderApi pdicDecoder) {
        decoder = pdicDecoder;
    }
}
