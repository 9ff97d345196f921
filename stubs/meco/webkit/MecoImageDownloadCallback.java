// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here.
package meco.webkit;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/**
 * Result of the kernel's image download from its cache.
 */
public interface MecoImageDownloadCallback {

    void onFinishDownloadImage(int status, int reason, String url, List<Bitmap> images, List<Rect> containerSizes);
}
