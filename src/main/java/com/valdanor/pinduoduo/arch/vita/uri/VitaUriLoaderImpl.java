/*
 * Resolves resource URIs to files on local storage and returns a map keyed by the caller's
 * original URI strings. A builder gathers a default directory, the immediately flag and the URI
 * list, and every load entry point funnels into loadByParams. That method tries the in-memory
 * resolver, then the database record, whose hits are validated in loadPathByUriMap, and sends
 * remaining misses to loadPathByDefaultDirectory. Both helpers only queue reporting and
 * bookkeeping work in a shared runnable queue, which loadByParams hands to a single IO task after
 * all lookups finish, so results return before any of that work runs.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.UriInfoStore;
import com.valdanor.pinduoduo.arch.vita.VitaUriFileResolver;
import com.valdanor.pinduoduo.arch.vita.VitaUriLoader;
import com.valdanor.pinduoduo.arch.vita.compversion.CompVersionBuilder;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;
import com.valdanor.pinduoduo.arch.vita.module.ConfigMatcher;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * @Description: 用于将 复合uri 转化为对应的文件路径
 * @className: VitaUriLoaderImpl
 */
public class VitaUriLoaderImpl implements VitaUriLoader {

    private static final String TAG = "Vita.VitaUriLoaderImpl";

    // 数据库存储工具
    private final UriInfoStore database;
    // 缓存信息工具
    private final VitaUriFileResolver cache;
    // 版本控制工具
    private final ConfigMatcher versionControl;
    /**
     * Looks up installed component records by component id; used to check the app version range
     * and install time of the component that owns a database hit.
     */
    private final LocalComponentRepo localComponents;
    // 错误信息存储工具
    private final ErrorTracker reporter;

    /**
     * All collaborators are injected and none are null-checked, so each must be supplied.
     */
    public VitaUriLoaderImpl(
            UriInfoStore database,
            VitaUriFileResolver cache,
            ConfigMatcher versionControl,
            LocalComponentRepo localComponents,
            ErrorTracker reporter) {
        this.database = database;
        this.cache = cache;
        this.versionControl = versionControl;
        this.localComponents = localComponents;
        this.reporter = reporter;
    }

    @Override
    public Builder builder() {
        // Each call makes a builder with its own fresh Params, so settings on one builder never
        // reach another; a single builder reused for several loads keeps its earlier settings.
        return new BuilderImpl();
    }

    private class BuilderImpl implements Builder {

        /**
         * Changed by every setter and load call; each load overwrites uris.
         */
        private final Params params = new Params();

        @Override
        public Builder defaultDirectory(String directory) {
            params.defaultDirectory = directory;
            return this;
        }

        @Override
        public Builder immediately(boolean immediately) {
            params.immediately = immediately;
            return this;
        }

        // 根据单个uri直接加载、返回文件路径
        @Override
        public VitaUriFile load(String uri) {
            // loadByParams keys results by the URI exactly as passed, so the single entry is read
            // back with the same string; a URI that resolved to nothing yields no entry.
            params.uris = Collections.singletonList(uri);
            return SafeCollections.mapGet(loadByParams(params), uri);
        }

        // 根据多个uri直接加载、返回文件路径
        @Override
        public Map<String, VitaUriFile> load(List<String> uris) {
            params.uris = uris;
            return loadByParams(params);
        }

        // 根据多个uri加载、返回文件路径，返回结果需回调获取
        @Override
        public void load(List<String> uris, Listener listener) {
            params.uris = uris;
            // Runs on an IO thread and reports through the listener. withUris is called inside the
            // task, so the copy takes defaultDirectory and immediately as they stand when the task
            // runs, not when load was called.
            ThreadPool.getInstance().ioTask(ThreadBiz.BS,
                    "VitaUriLoaderImpl#Builder#load",
                    () -> listener.onLoadResult(loadByParams(params.withUris(uris))));
        }
    }

    // 私有方法，根据参数加载文件路径
    /*
        uris： 读取的资源路径列表
        defaultDirectory: 未命中缓存与数据库时使用的默认查找目录
     */
    private Map<String, VitaUriFile> loadByParams(Params params) {
        Logger2.info(TAG, "loadPathByUri, params: %s", params);

        // Wall-clock start shared with both helpers, which report how long each URI took since the
        // whole load began.
        final long totalStartMillis = SystemClock.uptimeMillis();

        Map<String, VitaUriFile> uriToFileMap = new HashMap<>();
        // Reporting and bookkeeping tasks collected from both helpers; they run later, in order,
        // on one IO task so the lookups themselves stay short.
        Queue<Runnable> runnableQueue = new LinkedList<>();

        // 已在数据库中查到的uri及其UriInfo
        List<Pair<String, UriInfo>> uriToInfoPairs = new LinkedList<>();
        // URIs to search in the default directory: database misses, or every URI when the database
        // is skipped.
        List<String> noCacheUris = new LinkedList<>();

        // uris是待读取的文件路径列表，若为空直接返回空对象
        List<String> uris = params.uris;
        if (uris == null || uris.isEmpty()) {
            Logger2.warn(TAG, "loadPathByUri, uris could not be empty!");
            // Nothing is queued and no access is recorded on this path.
            return uriToFileMap;
        }

        // 若database不可用，且在主线程或要求立即返回，则全部改用默认目录查找
        if (!database.isEnabled() && (VitaUtils.isMainThread() || params.immediately)) {
            noCacheUris.addAll(uris);
            if (VitaUtils.isMainThread()) {
                // Repeats the load on an IO thread to report main-thread use; that second call is
                // off the main thread, so it does not reach this report again, though it queues
                // its own read reports.
                reportMainThreadBlocked(params.withUris(uris));
            }
        } else {
            // 遍历每一个待读取的路径
            Iterator iterator = SafeCollections.safeIterator(uris);
            while (iterator.hasNext()) {
                String uri = (String) iterator.next();
                // Null entries, blank schemes and rejected paths are skipped without any report,
                // so such URIs are simply absent from the result.
                if (uri == null) {
                    continue;
                }

                String protocol = Uri.parse(uri).getScheme();// 获取协议部分
                String domainAndPath = getDomainAndPath(uri);// 获取域名与路径

                if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(domainAndPath)) {
                    continue;
                }

                if (SafeCollections.stringEquals("http", protocol)) {
                    protocol = "https";
                }

                String startWithHttpsUri = protocol + "://" + domainAndPath;

                // 缓存若有就直接使用，否则进行查询
                VitaUriFile cachedUriFile = cache.getUriFile(startWithHttpsUri);
                if (cachedUriFile != null) {
                    // Cache hits go straight into the result and queue no reports.
                    SafeCollections.mapPut(uriToFileMap, uri, cachedUriFile);
                    continue;
                }

                // 从数据库中查询
                UriInfo uriInfo = database.getUriInfo(startWithHttpsUri);

                if (uriInfo != null) {
                    // The original URI is kept with its record so results are keyed by what the
                    // caller passed.
                    uriToInfoPairs.add(new Pair<>(uri, uriInfo));
                } else {
                    noCacheUris.add(uri);
                }
            }
        }

        if (!uriToInfoPairs.isEmpty()) {
            // A URI listed twice is looked up twice and the map keeps the later value.
            uriToFileMap.putAll(loadPathByUriMap(uriToInfoPairs, totalStartMillis, runnableQueue));// 返回文件信息
        }

        if (!noCacheUris.isEmpty()) {
            String defaultDir = params.defaultDirectory;
            // Without a default directory, database misses are left out of the result.
            if (defaultDir != null) {
                uriToFileMap.putAll(loadPathByDefaultDirectory(noCacheUris, defaultDir, totalStartMillis, runnableQueue));// 使用默认路径查找文件
            }
        }

        if (!runnableQueue.isEmpty()) {
            // Started only after both helpers returned, so the queue is no longer modified while
            // this task walks it.
            ThreadPool.getInstance().ioTask(
                    ThreadBiz.BS,
                    "VitaUriLoaderImpl#loadPathByUri",
                    () -> {
                        for (Runnable r : runnableQueue) {
                            r.run();
                        }
                    });
        }

        if (AbTestUtils.isAccessRecorderEnabled()) {
            // 记录命中文件所属组件的版本
            VitaContext.getModuleProvider().getAccessRecorder()
                    .notifyCompAccessed(CompVersionBuilder.fromUriFiles(uriToFileMap.values()));
        }

        if (AbTestUtils.isVisitEnabled()) {
            // 更新访问记录
            Set<String> compIds = new HashSet<>();
            for (VitaUriFile file : uriToFileMap.values()) {
                // HashSet.add returns false for a repeat, so each component id is notified once
                // per load even when several files share it.
                if (compIds.add(file.getCompId())) {
                    VitaContext.getModuleProvider().getAccessRecorder()
                            .notifyCompChanged(file.getCompId(), true, -1);
                }
            }
        }

        Logger2.info(TAG, "loadPathByUri, params: %s, result: %s", params, uriToFileMap);
        return uriToFileMap;
    }

    /**
     * Turns database records into files, keeping only records that are complete, pass version
     * control, point to an existing regular file of the recorded length, and whose installed
     * component, if any, fits the app version. Each rejection skips the URI; only missing files,
     * length mismatches and app-version misses queue an error report.
     */
    private Map<String, VitaUriFile> loadPathByUriMap(
            List<Pair<String, UriInfo>> uriToInfoPairs,
            long totalStartMillis,
            Queue<Runnable> runnableQueue) {
        Map<String, VitaUriFile> uriToFileMap = new HashMap<>();// 用于存储 URI 到 VitaUriFile 的映射
        // 遍历 uri 与 UriInfo 列表
        Iterator iterator = SafeCollections.safeIterator(uriToInfoPairs);
        while (iterator.hasNext()) {
            Pair<String, UriInfo> pair = (Pair<String, UriInfo>) iterator.next();
            // 获取当前线程运行时间
            final long startTimestampMillis = SystemClock.currentThreadTimeMillis();

            // 获取当前处理的 uri 以及对应的 uriInfo
            final String uri = pair.first;
            final UriInfo uriInfo = pair.second;

            // 获取 URI 的协议部分，用以记录
            final String protocol = Uri.parse(uri).getScheme();// 获取协议部分

            // 将一个读取开始的报告任务添加到 runnableQueue 中
            runnableQueue.add(() -> UriReporter.reportReadBegin("onReadNewProcessBegin", protocol, uri));

            // 如果 uriInfo 不完整，则进行错误处理并继续循环
            if (uriInfo.compId == null
                    || uriInfo.relativePath == null
                    || uriInfo.absolutePath == null
                    || uriInfo.version == null) {
                Logger2.warn(TAG, "loadPathByUriMap, UriInfo is invalid! UriInfo: %s", uriInfo);
                continue;
            }

            // 判断是否通过了版本控制，若未通过。错误处理并继续循环
            if (!versionControl.matchesPair(uriInfo.compId, uriInfo.version)) {
                Logger2.warn(TAG, "loadPathByUriMap, hit version control! UriInfo: %s", uriInfo);
                continue;
            }

            // 检查文件是否存在，如果不存在，则报告错误并继续处理下一个 uriInfo
            File uriInfoFile = new File(uriInfo.absolutePath);
            if (!uriInfoFile.isFile()) {
                Logger2.warn(TAG, "loadPathByUriMap, file is invalid now! UriInfo: %s", uriInfo);
                runnableQueue.add(() -> UriReporter.reportReadError("fileNotFound", protocol, uri, uriInfo.compId));
                continue;
            }

            // 检查文件长度是否与 uriInfo 中的长度匹配
            if (uriInfo.length != -1 && uriInfo.length != uriInfoFile.length()) {
                Logger2.warn(TAG, "loadPathByUriMap, file length verify failed! file length: %s, UriInfo: %s", uriInfoFile.length(), uriInfo);
                runnableQueue.add(() -> UriReporter.reportReadError("lengthValidateFail", protocol, uri, uriInfo.compId));
                continue;
            }

            // 根据uriInfo的信息寻找对应comp对象
            LocalComponentInfo comp = localComponents.getLocalComp(uriInfo.compId);
            // 若能找到该对象且不满足app版本要求，需错误处理并继续循环
            if (comp != null && !comp.isHitAppVersion()) {
                runnableQueue.add(() -> {
                    Map<String, String> exData = ConcurrentMapBuilder
                            .of("maxAppVersion", comp.maxAppVersion)
                            .put("minAppVersion", comp.minAppVersion)
                            .put("compVersion", comp.version)
                            .put("type", "uriLoad")
                            .build();
                    // Error code 47, with the component's app version bounds and version as
                    // extras.
                    reporter.reportErrorWithExtra(comp.uniqueName,
                            47,
                            "comp not meet app version when uri load",
                            exData);
                    // Called for its effect only; the returned record is discarded.
                    localComponents.getLocalCompByVersion(comp.uniqueName, comp.version);
                });
                continue;
            }

            long siteTimestampMillis = 0;
            // Install time is used only when the record's version matches the installed one;
            // otherwise 0 is passed.
            if (comp != null && Objects.equals(uriInfo.version, comp.version)) {// 检查 UriInfo 中的版本是否与本地组件一致，若一致则获取安装时间
                siteTimestampMillis = comp.getInstallTime();
            }
            // 用于保存映射关系
            SafeCollections.mapPut(uriToFileMap, uri, new VitaUriFile(uriInfo, siteTimestampMillis));

            // Both deltas are fixed here, before the queue runs, so later reporting time is not
            // counted.
            final long endTimestampMillis = SystemClock.currentThreadTimeMillis();
            final long endElapsedMillis = SystemClock.uptimeMillis();

            // 添加到finishLoad的读取回调对象队列中
            runnableQueue.add(() -> finishLoad(
                    uriInfo.relativePath,
                    uriInfo.absolutePath,
                    uriInfo.compId,
                    null,
                    protocol, uri, true,
                    endTimestampMillis - startTimestampMillis,
                    endElapsedMillis - totalStartMillis));
        }

        return uriToFileMap;
    }

    /**
     * Reports a main-thread load as error code 39 for each resolved URI that has a component id,
     * after repeating the load in the background with the same params.
     */
    private void reportMainThreadBlocked(Params params) {
        ThreadPool.getInstance().ioTask(
                ThreadBiz.BS,
                "VitaUriLoaderImpl#mainThreadBlockedReport",
                () -> {
                    Map<String, VitaUriFile> findings = loadByParams(params);
                    for (Map.Entry<String, VitaUriFile> entry : findings.entrySet()) {
                        if (entry == null) {
                            continue;
                        }

                        VitaUriFile value = entry.getValue();
                        if (value == null) {
                            continue;
                        }

                        String compId = value.getCompId();
                        if (compId != null) {
                            reporter.reportError(compId, 39, entry.getKey());
                        }
                    }
                });
    }

    // 在默认目录下查找uri对应的文件
    private Map<String, VitaUriFile> loadPathByDefaultDirectory(
            List<String> noCacheUris,
            String defaultDir,// 默认查找目录
            long totalStartMillis,
            Queue<Runnable> runnableQueue) {
        // Looks each URI up by host and path under defaultDir: first through the resolver's
        // versioned cache, then as a file under the component directory. Results carry no
        // component id; finishLoad tries to derive one later.
        Map<String, VitaUriFile> uriToFileMap = new HashMap<>();
        // 遍历没能直接读取到缓存的uri
        Iterator iterator = SafeCollections.safeIterator(noCacheUris);
        while (iterator.hasNext()) {
            String noCacheUri = (String) iterator.next();
            // 获取当前线程时间
            final long startTimestampMillis = SystemClock.currentThreadTimeMillis();

            // 获取uri协议
            String protocol = noCacheUri != null ? Uri.parse(noCacheUri).getScheme() : null;

            runnableQueue.add(() -> UriReporter.reportReadBegin("onReadOldProcessBegin", protocol, noCacheUri));

            // 过滤不合法uri
            if (noCacheUri == null || TextUtils.isEmpty(noCacheUri)) {
                Logger2.warn(TAG, "loadPathByDefaultDirectory: uri is empty!");
                continue;
            }

            // 获取Uri对应domainAndPath
            String domainAndPath = getDomainAndPath(noCacheUri);
            if (domainAndPath == null || TextUtils.isEmpty(domainAndPath)) {
                continue;
            }

            VitaUriFile cachedUriFile = cache.getUriFileWithVersion(defaultDir, domainAndPath);
            if (cachedUriFile != null) {
                SafeCollections.mapPut(uriToFileMap, noCacheUri, cachedUriFile);
                continue;
            }

            // 获取文件的绝对路径
            File realUriFile = new File(VitaContext.getComponentDir(), defaultDir + File.separator + domainAndPath);
            // Config flag, default false. When on, a path with positive length is accepted and
            // empty or missing files are rejected; when off, any regular file is accepted, an
            // empty one included.
            if (TextUtils.equals(VitaContext.getConfigCenter().getExpValue("ab_opt_uri_loader_is_file_6910", "false"), "true")) {
                if (realUriFile.length() <= 0) {
                    Logger2.warn(TAG, "loadPathByDefaultDirectory: found invalid relativePath: %s", domainAndPath);
                    continue;
                }
            } else {
                if (!realUriFile.isFile()) {
                    Logger2.warn(TAG, "loadPathByDefaultDirectory: found invalid relativePath: %s", domainAndPath);
                    continue;
                }
            }

            String absolutePath = realUriFile.getAbsolutePath();
            // 记录uri到文件的映射
            SafeCollections.mapPut(uriToFileMap, noCacheUri, new VitaUriFile(absolutePath));

            final long endTimestampMillis = SystemClock.currentThreadTimeMillis();
            final long endElapsedMillis = SystemClock.uptimeMillis();
            // 放置任务到读取完成回调队列中，默认目录下不带compId
            runnableQueue.add(() -> finishLoad(
                    domainAndPath,
                    absolutePath,
                    null,
                    defaultDir,
                    protocol, noCacheUri, false,
                    endTimestampMillis - startTimestampMillis,
                    endElapsedMillis - totalStartMillis));

        }

        return uriToFileMap;
    }

    /*
        从完整的URI中提取域名和路径部分
     */
    private String getDomainAndPath(String uri) {
        // Only host and path are joined, dropping scheme, port, query and fragment.
        Uri candidate = Uri.parse(uri);
        String domainAndPath = candidate.getHost() + candidate.getPath();
        // Rejects a path starting with ../ or containing /../; callers treat the null as a miss
        // and skip the URI.
        if (domainAndPath.startsWith("../") || domainAndPath.contains("/../")) {
            // 拦截路径跳转
            Logger2.warn(TAG, "getDomainAndPath: found illegal domain and Path in %s", domainAndPath);
            return null;
        } else {
            return domainAndPath;
        }
    }

    /*
        物理读取接口完成时的报告接口
     */
    private void finishLoad(
            String relativePath,
            String absolutePath,
            String compId,
            String dirName,
            String protocol,
            String noCacheUri,
            boolean alreadyInDatabase,
            long readRtTotalMillis,// 当前线程处理该uri所用的线程时间
            long readRtCaughtMillis) {// 从开始加载到该uri处理完成的耗时
        // 路径空，直接return
        if (absolutePath == null) {
            return;
        }

        String realCompId = compId;
        // 若compid为空，从compIndexHelper中获取
        if (TextUtils.isEmpty(realCompId)) {
            // Default-directory hits pass a null compId; a component is taken from the index only
            // when exactly one matches dirName and relativePath, otherwise realCompId stays empty
            // and is still passed to the calls below.
            List<String> compIds = CompIndexHelper.getInstance().findRealNamesByDirName(dirName, relativePath);
            if (compIds != null && SafeCollections.listSize(compIds) == 1) {
                realCompId = SafeCollections.listGet(compIds, 0);
            }
        }

        // These calls run on the IO task that drains the queue, not on the loading thread.
        CompIndexHelper.getInstance().reportResourceInfo(realCompId, relativePath);
        CompResourceVisitHelper.getInstance().updateVisitData(realCompId, relativePath);
        VitaContext.getVitaManager().compFirstHitProcess(realCompId, absolutePath, relativePath);

        // The event name separates database hits from default-directory hits.
        UriReporter.reportReadFinish(
                alreadyInDatabase ? "onReadNewProcessFinish" : "onReadOldProcessFinish",
                protocol, noCacheUri, realCompId, readRtTotalMillis, readRtCaughtMillis);
    }

    /**
     * Volatile fields make values set on the calling thread visible to the IO tasks that read
     * these params.
     */
    private static class Params {

        // 未在缓存与数据库中命中时使用的默认查找目录
        public volatile String defaultDirectory;

        // database不可用时，是否直接按默认目录查找
        public volatile boolean immediately = false;

        /**
         * Replaced on every load; null or empty makes loadByParams return an empty map.
         */
        public volatile List<String> uris;

        private Params withUris(List<String> uris) {
            // A new instance, so later builder changes to this one do not reach a background load;
            // the uris list itself is shared, not copied.
            Params copy = new Params();
            copy.defaultDirectory = defaultDirectory;
            copy.immediately = immediately;
            copy.uris = uris;
            return copy;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "uris=" + uris +
                    ", defaultDirectory='" + defaultDirectory + '\'' +
                    ", immediately=" + immediately +
                    '}';
        }
    }
}
