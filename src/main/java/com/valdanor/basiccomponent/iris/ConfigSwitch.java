package com.valdanor.basiccomponent.iris;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.iris.connection.ConnectionFactory;
import com.valdanor.basiccomponent.iris.env.HostResolver;
import com.valdanor.basiccomponent.iris.env.IrisHost;
import com.valdanor.basiccomponent.iris.listener.IrisDownloadListener;
import com.valdanor.basiccomponent.iris.listener.ListenerBunch;
import com.valdanor.basiccomponent.iris.task.IrisTaskManager;
import com.valdanor.basiccomponent.iris.task.IrisTaskRecord;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerManager;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisCallerInfo;
import com.valdanor.core.log.Logger2;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

/**
 * The host app's iris settings (set once by init) and the CallerManager IrisDownloadService
 * creates: each caller runs its request on the download engine through a ListenerBunch.
 */
public class ConfigSwitch implements CallerManager<DownloadRequest, DownloadResponse> {
    private static final String TAG = "Iris.ConfigSwitch";
    private static volatile IrisHost irisHost;
    private static final AtomicInteger innerIds = new AtomicInteger(0);
    private static final Map<String, am_okdownload.c> running = new ConcurrentHashMap<>();
    private static final ConnectionFactory connectionFactory = new ConnectionFactory();

    public static void init(IrisHost host) {
        irisHost = host;
        if (host != null && host.isLogEnabled()) {
            am_okdownload.core.d_2.a(new IrisLogAdapter());
        }
    }

    public static Context getContext() {
        IrisHost host = irisHost;
        return host != null ? host.getContext() : null;
    }

    static IrisConfigManager.IrisConfig getIrisConfig() {
        IrisHost host = irisHost;
        return host != null ? host.getIrisConfig() : null;
    }

    public static boolean shouldUseCdn(String host) {
        IrisConfigManager.IrisConfig config = getIrisConfig();
        return config != null && config.cdnHosts != null && config.cdnHosts.contains(host);
    }

    public static boolean needCertificatePin(String host) {
        IrisConfigManager.IrisConfig config = getIrisConfig();
        return config != null && config.pinHosts != null && config.pinHosts.contains(host);
    }

    /**
     * The host's own client, which carries its pinning; null when it has none.
     */
    public static OkHttpClient getCertificatePinClient() {
        IrisHost host = irisHost;
        return host != null ? host.getHttpClient() : null;
    }

    /**
     * IrisHost supplies no resolver, so connections use the system DNS.
     */
    public static HostResolver getHostResolver() {
        return null;
    }

    public static boolean isNetworkAvailable() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean useNegativeErrorCode() {
        IrisConfigManager.IrisConfig config = getIrisConfig();
        return config == null || config.negativeErrorCode;
    }

    static void forget(String irisId) {
        if (irisId != null) {
            running.remove(irisId);
        }
    }

    @Override
    public DownloadCaller<DownloadResponse> createCaller(final DownloadRequest request) {
        return new DownloadCaller<DownloadResponse>() {
            private volatile String irisId;

            @Override
            public String start(DownloadCallback<DownloadResponse> callback) {
                String irisId = UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(request.getCustomTaskId())) {
                    irisId = irisId + "#cti=" + request.getCustomTaskId();
                }
                this.irisId = irisId;
                enqueue(irisId, request, callback);
                return irisId;
            }

            @Override
            public IrisCallerInfo getCallerInfo() {
                return ConfigSwitch.this.getCallerInfo(irisId);
            }
        };
    }

    private static void enqueue(String irisId, DownloadRequest request, DownloadCallback<DownloadResponse> callback) {
        String cacheDir = IrisUtils.getDownloadDir();
        String cacheFileName = irisId.replace('#', '_').replace('=', '_');
        IrisTaskRecord record = new IrisTaskRecord(irisId, request, cacheDir, cacheFileName);
        IrisDownloadListener listener = new IrisDownloadListener(irisId, record, callback);
        ListenerBunch bunch = new ListenerBunch(innerIds.incrementAndGet());
        bunch.addListener(listener);
        am_okdownload.c task = new am_okdownload.c(request.getUrl(), new File(cacheDir), cacheFileName, request.getAppData(),
                request.getPriority(), request.getPriority(), record.getEngine(), false, connectionFactory, bunch);
        CmtReporter2.reportTask(record);
        running.put(irisId, task);
        listener.postTime = SystemClock.uptimeMillis();
        Logger2.i(TAG, "enqueue %s url:%s", irisId, request.getUrl());
        am_okdownload.d.j().a().a(task);
    }

    /**
     * The engine runs queued downloads in arrival order and has no priorities to change.
     */
    @Override
    public boolean updatePriority(String irisId, int newIrisPriority) {
        return false;
    }

    /**
     * Downloads do not outlive their process and keep no breakpoints, so there is nothing to
     * resume by id; the caller starts a new download.
     */
    @Override
    public boolean resume(String irisId, DownloadCallback<DownloadResponse> downloadCallback) {
        return false;
    }

    @Override
    public IrisCallerInfo getCallerInfo(String irisId) {
        IrisTaskRecord record = IrisTaskManager.getInstance().get(irisId);
        if (record == null) {
            return null;
        }
        return new IrisCallerInfo.Builder().setId(record.getId()).setUrl(record.getUrl())
                .setFilePath(record.getSaveDir() + File.separator + record.getFileName()).setFileName(record.getFileName())
                .setAppData(record.getAppData()).setStatus(record.getStatus()).setCurrentBytes(record.getCurrentSize())
                .setTotalBytes(record.getTotalSize()).setLastModification(record.getLastModification()).build();
    }

    /**
     * Cancels the download if it is running and forgets its record.
     */
    @Override
    public void remove(String irisId) {
        am_okdownload.c task = irisId != null ? running.remove(irisId) : null;
        if (task != null) {
            task.a(0);
        }
        IrisTaskManager.getInstance().remove(irisId);
    }
}
