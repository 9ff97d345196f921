/*
 * Serves the render process: init only hands the context to MecoCoreManager, and the version query
 * reads from it directly. Every other query answers false or does nothing, so in this process no
 * ready core or Meco WebView is ever reported through this class.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.sdk.init.InitCallback;
import com.android.meco.sdk.init.MecoOptions;
import com.android.meco.base.report.Reporter;

import meco.core.MecoCoreManager;
import meco.logger.ILogger;

public class MecoRenderImpl implements MecoInterface{

    /**
     * Uses the same holder-class pattern as MecoBrowserImpl, so the single instance is built on
     * first use.
     */
    public static MecoRenderImpl getInstance() {
        return MecoRenderImpl.SingletonHolder.INSTANCE;
    }

    private MecoRenderImpl() {
    }

    @Override
    public void init(Context context, MecoOptions options, InitCallback callback, ILogger logger, Reporter reporter, ConfigDelegate config) {
        // Only the context is passed on; the host services were handed to MecoCoreManager by
        // WebViewBridge.
        MecoCoreManager.getInstance().initCore(context, null);
    }

    @Override
    public void preload(boolean isLowEnd) {

    }

    @Override
    public boolean isReady() {
        // Fixed at false, as are isCoreInitFinish and isMecoWebView, because this class tracks no
        // setup or WebView type.
        return false;
    }

    @Override
    public boolean isCoreInitFinish() {
        return false;
    }

    @Override
    public boolean isMecoWebView() {
        return false;
    }

    @Override
    public void notifyMecoComponentUpdate() {

    }

    @Override
    public String getMecoCoreVersion() {
        // The version comes straight from MecoCoreManager, with no init check here.
        return MecoCoreManager.getInstance().getCoreVersion();
    }

    private static class SingletonHolder {
        static final MecoRenderImpl INSTANCE = new MecoRenderImpl();
    }
}
