package garnolix.provider;

import android.graphics.Bitmap;

/**
 * Result of WebViewProvider2.getCacheImage: the kernel's status, whether an image came back, the
 * url asked for and the first image (or null).
 */
public interface CacheImageCallback {

    void onResult(int status, boolean hasImage, String url, Bitmap image);
}
