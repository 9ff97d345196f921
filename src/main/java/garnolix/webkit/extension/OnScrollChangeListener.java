package garnolix.webkit.extension;

import android.view.View;

/**
 * Told of every scroll of the kernel's view, on any API level.
 */
public interface OnScrollChangeListener {

    void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
