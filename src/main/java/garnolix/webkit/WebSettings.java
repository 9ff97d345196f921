package garnolix.webkit;

/**
 * Settings of one WebView, as each kernel wrapper adapts its kernel's settings.
 */
public abstract class WebSettings {
    public static final long ENABLE_SIMPLIFIED_DARK_MODE = 214741472L;

    public static final int LOAD_DEFAULT = -1;

    public static final int LOAD_NORMAL = 0;

    public static final int LOAD_CACHE_ELSE_NETWORK = 1;

    public static final int LOAD_NO_CACHE = 2;

    public static final int LOAD_CACHE_ONLY = 3;

    public static final int MIXED_CONTENT_ALWAYS_ALLOW = 0;

    public static final int MIXED_CONTENT_NEVER_ALLOW = 1;

    public static final int MIXED_CONTENT_COMPATIBILITY_MODE = 2;

    public static final int FORCE_DARK_OFF = 0;

    public static final int FORCE_DARK_AUTO = 1;

    public static final int FORCE_DARK_ON = 2;

    public static final int MENU_ITEM_NONE = 0;

    public static final int MENU_ITEM_SHARE = 1;

    public static final int MENU_ITEM_WEB_SEARCH = 2;

    public static final int MENU_ITEM_PROCESS_TEXT = 4;

    public WebSettings() {
    }

    public abstract void setSupportZoom(boolean p0);

    public abstract boolean supportZoom();

    public abstract void setMediaPlaybackRequiresUserGesture(boolean p0);

    public abstract boolean getMediaPlaybackRequiresUserGesture();

    public abstract void setBuiltInZoomControls(boolean p0);

    public abstract boolean getBuiltInZoomControls();

    public abstract void setDisplayZoomControls(boolean p0);

    public abstract boolean getDisplayZoomControls();

    public abstract void setAllowFileAccess(boolean p0);

    public abstract boolean getAllowFileAccess();

    public abstract void setAllowContentAccess(boolean p0);

    public abstract boolean getAllowContentAccess();

    public abstract void setLoadWithOverviewMode(boolean p0);

    public abstract boolean getLoadWithOverviewMode();

    public abstract void setEnableSmoothTransition(boolean p0);

    public abstract boolean enableSmoothTransition();

    public abstract void setSaveFormData(boolean p0);

    public abstract boolean getSaveFormData();

    public abstract void setSavePassword(boolean p0);

    public abstract boolean getSavePassword();

    public abstract void setTextZoom(int p0);

    public abstract int getTextZoom();

    public void setTextSize(garnolix.webkit.WebSettings.TextSize t) {}

    public garnolix.webkit.WebSettings.TextSize getTextSize() {
        return null;
    }

    public abstract void setDefaultZoom(garnolix.webkit.WebSettings.ZoomDensity p0);

    public abstract garnolix.webkit.WebSettings.ZoomDensity getDefaultZoom();

    public abstract void setLightTouchEnabled(boolean p0);

    public abstract boolean getLightTouchEnabled();

    public void setUseDoubleTree(boolean use) {}

    public boolean getUseDoubleTree() {
        return false;
    }

    public abstract void setUseWideViewPort(boolean p0);

    public abstract boolean getUseWideViewPort();

    public abstract void setSupportMultipleWindows(boolean p0);

    public abstract boolean supportMultipleWindows();

    public abstract void setLayoutAlgorithm(garnolix.webkit.WebSettings.LayoutAlgorithm p0);

    public abstract garnolix.webkit.WebSettings.LayoutAlgorithm getLayoutAlgorithm();

    public abstract void setStandardFontFamily(String p0);

    public abstract String getStandardFontFamily();

    public abstract void setFixedFontFamily(String p0);

    public abstract String getFixedFontFamily();

    public abstract void setSansSerifFontFamily(String p0);

    public abstract String getSansSerifFontFamily();

    public abstract void setSerifFontFamily(String p0);

    public abstract String getSerifFontFamily();

    public abstract void setCursiveFontFamily(String p0);

    public abstract String getCursiveFontFamily();

    public abstract void setFantasyFontFamily(String p0);

    public abstract String getFantasyFontFamily();

    public abstract void setMinimumFontSize(int p0);

    public abstract int getMinimumFontSize();

    public abstract void setMinimumLogicalFontSize(int p0);

    public abstract int getMinimumLogicalFontSize();

    public abstract void setDefaultFontSize(int p0);

    public abstract int getDefaultFontSize();

    public abstract void setDefaultFixedFontSize(int p0);

    public abstract int getDefaultFixedFontSize();

    public abstract void setLoadsImagesAutomatically(boolean p0);

    public abstract boolean getLoadsImagesAutomatically();

    public abstract void setBlockNetworkImage(boolean p0);

    public abstract boolean getBlockNetworkImage();

    public abstract void setBlockNetworkLoads(boolean p0);

    public abstract boolean getBlockNetworkLoads();

    public abstract void setJavaScriptEnabled(boolean p0);

    public abstract void setAllowUniversalAccessFromFileURLs(boolean p0);

    public abstract void setAllowFileAccessFromFileURLs(boolean p0);

    public abstract void setPluginState(garnolix.webkit.WebSettings.PluginState p0);

    public void setPluginsPath(String pluginsPath) {}

    public abstract void setDatabasePath(String p0);

    public abstract void setGeolocationDatabasePath(String p0);

    public void setAppCacheEnabled(boolean flag) {}

    public void setAppCachePath(String appCachePath) {}

    public void setAppCacheMaxSize(long appCacheMaxSize) {}

    public abstract void setDatabaseEnabled(boolean p0);

    public abstract void setDomStorageEnabled(boolean p0);

    public abstract boolean getDomStorageEnabled();

    public abstract String getDatabasePath();

    public abstract boolean getDatabaseEnabled();

    public abstract void setGeolocationEnabled(boolean p0);

    public abstract boolean getJavaScriptEnabled();

    public abstract boolean getAllowUniversalAccessFromFileURLs();

    public abstract boolean getAllowFileAccessFromFileURLs();

    public abstract garnolix.webkit.WebSettings.PluginState getPluginState();

    public String getPluginsPath() {
        return null;
    }

    public abstract void setJavaScriptCanOpenWindowsAutomatically(boolean p0);

    public abstract boolean getJavaScriptCanOpenWindowsAutomatically();

    public abstract void setDefaultTextEncodingName(String p0);

    public abstract String getDefaultTextEncodingName();

    public abstract void setUserAgentString(String p0);

    public abstract String getUserAgentString();

    public static String getDefaultUserAgent(android.content.Context context) {
        if (garnolix.webviewbridge.WebViewWrapperProvider.getWebViewType() == com.android.meco.base.WebViewType.MECO) {
            return meco.webkit.WebSettings.getDefaultUserAgent(context);
        }
        return android.webkit.WebSettings.getDefaultUserAgent(context);
    }

    public abstract void setNeedInitialFocus(boolean p0);

    public abstract void setRenderPriority(garnolix.webkit.WebSettings.RenderPriority p0);

    public abstract void setCacheMode(int p0);

    public abstract int getCacheMode();

    public abstract void setMixedContentMode(int p0);

    public abstract int getMixedContentMode();

    public abstract void setOffscreenPreRaster(boolean p0);

    public abstract boolean getOffscreenPreRaster();

    public abstract void setSafeBrowsingEnabled(boolean p0);

    public abstract boolean getSafeBrowsingEnabled();

    public void setForceDark(int forceDark) {}

    public int getForceDark() {
        return 0;
    }

    public void setAlgorithmicDarkeningAllowed(boolean allow) {}

    public boolean isAlgorithmicDarkeningAllowed() {
        return false;
    }

    public abstract void setDisabledActionModeMenuItems(int p0);

    public abstract int getDisabledActionModeMenuItems();

    public static enum LayoutAlgorithm {
        NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING
    }

    public static enum RenderPriority {
        NORMAL, HIGH, LOW
    }

    public static enum ZoomDensity {
        FAR, MEDIUM, CLOSE
    }

    public static enum PluginState {
        ON, ON_DEMAND, OFF
    }

    public static enum TextSize {
        SMALLEST, SMALLER, NORMAL, LARGER, LARGEST
    }
}
