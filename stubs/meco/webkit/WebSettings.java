// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public abstract class WebSettings {

    public WebSettings() {
        throw new UnsupportedOperationException("kernel not available");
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

    public abstract void setDefaultZoom(meco.webkit.WebSettings.ZoomDensity p0);

    public abstract meco.webkit.WebSettings.ZoomDensity getDefaultZoom();

    public abstract void setLightTouchEnabled(boolean p0);

    public abstract boolean getLightTouchEnabled();

    public abstract void setUseWideViewPort(boolean p0);

    public abstract boolean getUseWideViewPort();

    public abstract void setSupportMultipleWindows(boolean p0);

    public abstract boolean supportMultipleWindows();

    public abstract void setLayoutAlgorithm(meco.webkit.WebSettings.LayoutAlgorithm p0);

    public abstract meco.webkit.WebSettings.LayoutAlgorithm getLayoutAlgorithm();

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

    public abstract void setPluginState(meco.webkit.WebSettings.PluginState p0);

    public abstract void setDatabasePath(String p0);

    public abstract void setGeolocationDatabasePath(String p0);

    public void setAppCacheEnabled(boolean flag) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setAppCachePath(String appCachePath) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setAppCacheMaxSize(long appCacheMaxSize) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public abstract void setDatabaseEnabled(boolean p0);

    public abstract void setDomStorageEnabled(boolean p0);

    public abstract boolean getDomStorageEnabled();

    public abstract String getDatabasePath();

    public abstract boolean getDatabaseEnabled();

    public abstract void setGeolocationEnabled(boolean p0);

    public abstract boolean getJavaScriptEnabled();

    public abstract boolean getAllowUniversalAccessFromFileURLs();

    public abstract boolean getAllowFileAccessFromFileURLs();

    public abstract meco.webkit.WebSettings.PluginState getPluginState();

    public abstract void setJavaScriptCanOpenWindowsAutomatically(boolean p0);

    public abstract boolean getJavaScriptCanOpenWindowsAutomatically();

    public abstract void setDefaultTextEncodingName(String p0);

    public abstract String getDefaultTextEncodingName();

    public abstract void setUserAgentString(String p0);

    public abstract String getUserAgentString();

    public static String getDefaultUserAgent(android.content.Context context) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public abstract void setNeedInitialFocus(boolean p0);

    public abstract void setRenderPriority(meco.webkit.WebSettings.RenderPriority p0);

    public abstract void setCacheMode(int p0);

    public abstract int getCacheMode();

    public abstract void setMixedContentMode(int p0);

    public abstract int getMixedContentMode();

    public abstract void setOffscreenPreRaster(boolean p0);

    public abstract boolean getOffscreenPreRaster();

    public abstract void setSafeBrowsingEnabled(boolean p0);

    public abstract boolean getSafeBrowsingEnabled();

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
}
