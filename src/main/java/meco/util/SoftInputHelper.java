/*
 * Resizes the first content child of selected immersive pages' activities as the soft keyboard
 * shows and hides. A singleton reads a JSON list of URL paths from config and parses it again on
 * each update of that key. registerActivity keeps a per-view SoftInputSetting only for URLs
 * carrying the immersive marker whose path is listed, and antiRegisterActivity detaches it. Each
 * SoftInputSetting watches global layout, sets its view's height to the visible window height
 * while the keyboard is up, and restores the first measured height afterwards.
 */
package meco.util;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.base.config.ConfigUpdateListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import meco.core.MecoCoreManager;
import meco.logger.MLog;

public class SoftInputHelper {

    private static final String TAG = "meco.SoftInputHelper";
    private static final String CONFIG_KEY = "meco_soft_input_path_list";
    // 必须在instance之前初始化，否则会覆盖构造函数中解析出的配置
    private static List<String> softInputConfigPathList = new ArrayList<>();
    /**
     * Built during class initialization, so config is read on first use of the class. If
     * MecoCoreManager has no config yet, the list stays empty and no update listener is
     * registered.
     */
    private static final SoftInputHelper instance = new SoftInputHelper();
    /**
     * Keyed by view key; registering the same key again replaces the previous setting and detaches
     * it.
     */
    private static final Map<Long, SoftInputSetting> softInputSettingMap = new ConcurrentHashMap<>();

    public static SoftInputHelper get() {
        return instance;
    }

    private SoftInputHelper() {
        final ConfigDelegate configDelegate = MecoCoreManager.getInstance().getConfig();
        if (configDelegate == null) {
            MLog.i(TAG, "configDelegate is null");
            return;
        }
        parseConfig(configDelegate);
        configDelegate.registerListener(CONFIG_KEY, new ConfigUpdateListener() {
            @Override
            public void onUpdate(String value) {
                parseConfig(configDelegate);
            }
        });
    }

    private void parseConfig(ConfigDelegate configDelegate) {
        // Empty, malformed or JSON-null config keeps the previous list rather than clearing it.
        String pathListConfig = configDelegate.getConfiguration(CONFIG_KEY, "");
        if (TextUtils.isEmpty(pathListConfig)) {
            MLog.i(TAG, "parseConfig: config is empty");
            return;
        }
        Gson gson = new Gson();
        List<String> parsedList;
        try {
            parsedList = gson.fromJson(pathListConfig, new TypeToken<List<String>>() {}.getType());
        } catch (JsonParseException e) {
            MLog.i(TAG, "parseConfig: config is invalid, %s", e.getMessage());
            return;
        }
        if (parsedList == null) {
            MLog.i(TAG, "parseConfig: config is null");
            return;
        }
        // The list is replaced as a whole rather than edited in place.
        softInputConfigPathList = parsedList;
        MLog.i(TAG, "softInputConfigPathList is %s", softInputConfigPathList);
    }

    public void registerActivity(final long mecoViewKey, Activity activity, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            MLog.i(TAG, "registerActivity: do not support less than JELLY_BEAN");
            return;
        }

        // url must be non-null. The check is a plain substring test, so the marker matches
        // anywhere in the URL.
        if (!url.contains("_pdd_fs=1")) {
            MLog.i(TAG, "registerActivity: only support immerse page");
            return;
        }

        // Only the path is compared, exactly, so host and query are ignored, and "/a" does not
        // match "/a/".
        String pagePath = Uri.parse(url).getPath();

        if (!softInputConfigPathList.contains(pagePath)) {
            MLog.i(TAG, "registerActivity：page path do not belong to config list");
            return;
        }

        MLog.i(TAG, "registerActivity：activity is %s, pagePath is %s", activity, pagePath);

        // The constructor attaches its layout listener at once, so the replaced setting is
        // detached after the put to stop it resizing its view as well.
        SoftInputSetting softInputSetting = new SoftInputSetting(activity);
        SoftInputSetting previousSetting = softInputSettingMap.put(mecoViewKey, softInputSetting);
        if (previousSetting != null) {
            previousSetting.removeListener();
        }
    }

    public void antiRegisterActivity(final long mecoViewKey, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            MLog.i(TAG, "antiRegisterActivity: do not support less than JELLY_BEAN");
            return;
        }
        MLog.i(TAG, "antiRegisterActivity: activity is %s", activity);

        // The activity is only logged; removal goes by key alone.
        SoftInputSetting softInputSetting = softInputSettingMap.get(mecoViewKey);
        softInputSettingMap.remove(mecoViewKey);

        if (softInputSetting != null) {
            softInputSetting.removeListener();
        }
    }

    private class SoftInputSetting {

        /**
         * Lets the first layout callback capture the view's original height before any keyboard
         * resize.
         */
        private boolean mIsFirstResize = true;

        private View mChildOfContent;
        /**
         * Starts at 0, so the first layout callback always counts as a change.
         */
        private int usableHeightPrevious;
        private int mChildOfContentSize = 0;
        private ViewTreeObserver.OnGlobalLayoutListener listener;
        private FrameLayout.LayoutParams frameLayoutParams;

        public SoftInputSetting(Activity activity) {
            // Expects the content frame to have a child whose layout params are
            // FrameLayout.LayoutParams.
            FrameLayout content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            };

            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        private void possiblyResizeChildOfContent() {
            if (mIsFirstResize) {
                mChildOfContentSize = mChildOfContent.getHeight();
                mIsFirstResize = false;
            }

            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int rootViewHeight = mChildOfContent.getRootView().getHeight();
                int heightDifference = rootViewHeight - usableHeightNow;
                // Counts the keyboard as up when more than a quarter of the root is hidden. With
                // root 2000, usable 1200 gives 800 > 500, so height becomes 1200; usable 1900
                // gives 100, so the saved height returns.
                if (heightDifference > (rootViewHeight / 4)) {
                    MLog.i(TAG, "possiblyResizeChildOfContent: keyboard became visible");
                    frameLayoutParams.height = rootViewHeight - heightDifference;
                } else {
                    MLog.i(TAG, "possiblyResizeChildOfContent: keyboard became hidden");
                    frameLayoutParams.height = mChildOfContentSize;
                }
                mChildOfContent.requestLayout();
                // Remembering this height stops the layout pass triggered by requestLayout from
                // resizing the view again.
                usableHeightPrevious = usableHeightNow;
            }
        }

        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            // Height of the window area left visible, which shrinks when the keyboard covers part
            // of the window.
            return (r.bottom - r.top);
        }

        public void removeListener() {
            if (listener != null) {
                mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                // Nulling the listener makes repeated calls do nothing.
                listener = null;
            }
        }
    }
}
