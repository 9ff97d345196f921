/*
 * Resolves URIs and relative paths to files in the debugger directory, so intercepted components
 * are served from their debug copies. The constructor builds a map from each URI string to its
 * UriInfo entries. It also registers rebuildUriMap as the callback for intercepted-component
 * changes, so the map follows the debugger's current component list. Each URI is a scheme, then
 * "://", then a file path listed in the component's md5checker file, repeated for every scheme the
 * component declares. URI lookups take the first entry and check that its file still exists;
 * relative-path lookups build the path directly and skip the map.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaUriFileResolver;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.model.ScanCompInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UriDebuggerImpl implements VitaUriFileResolver {
    private final static String logTag = "Vita.VitaUriDebuggerImpl";
    private final IVitaDebugger debugger;
    /**
     * Because rebuildUriMap clears the map before refilling it, a lookup that runs during a
     * rebuild can find the map empty or only partly filled.
     */
    private final Map<String, List<UriInfo>> uriMap = new ConcurrentHashMap<>();

    public UriDebuggerImpl(IVitaDebugger debugger) {
        this.debugger = debugger;
        debugger.addInterceptCompChangedListener(this::rebuildUriMap);
        rebuildUriMap();
    }

    /**
     * Rebuilds the whole map from scratch. When several components or schemes produce the same
     * URI, their entries are appended in scan order, and getUriFile uses the first.
     */
    public void rebuildUriMap() {
        uriMap.clear();
        List<ScanCompInfo> scanCompList = debugger.getAllInterceptedComps();
        Iterator scanCompIterator = SafeCollections.iterator(scanCompList);
        while (scanCompIterator.hasNext()) {
            ScanCompInfo scanComp = (ScanCompInfo) scanCompIterator.next();
            List<UriInfo> uriInfoList = buildUriInfos(scanComp);  // 可能返回空
            Iterator uriIterator = SafeCollections.iterator(uriInfoList);
            while (uriIterator.hasNext()) {
                UriInfo uri = (UriInfo) uriIterator.next();
                List<UriInfo> uris = SafeCollections.get(uriMap, uri.uri);
                if (uris == null) {
                    uris = new LinkedList<>();
                    SafeCollections.put(uriMap, uri.uri, uris);
                }
                uris.add(uri);
            }
        }
        Logger.info(logTag, "updateUriMap, scanCompInfo list: %s, to uriMap: %s", scanCompList, uriMap);
    }

    /**
     * Returns an empty list if the component has no id, schemes or directory name, or if its
     * md5checker file cannot be read or lists no files. Otherwise it returns one entry per scheme
     * per listed file, so two schemes and three non-manifest files give six entries.
     */
    private List<UriInfo> buildUriInfos(ScanCompInfo scanComp) {
        List<UriInfo> uriList = new LinkedList<>();

        if (scanComp == null || scanComp.componentId == null || scanComp.schemas == null || scanComp.schemas.isEmpty()
                || scanComp.dirName == null) {
            return uriList;
        }

        // adapt scheme http, remove unused http alias
        if (scanComp.schemas.remove("http") && !scanComp.schemas.contains("https")) {
            scanComp.schemas.add("https");
        }

        String compId = scanComp.componentId;
        File compRootDir = new File(debugger.getDebuggerDir(), scanComp.dirName);
        File checkerFile = new File(compRootDir, compId + ".md5checker");
        Md5Checker md5checker = Md5CheckerReader.read(checkerFile.getAbsolutePath());
        if (md5checker == null || md5checker.md5PackMap == null || md5checker.md5PackMap.isEmpty()) {
            Logger.warn(logTag, "compToUri, md5checker is invalid or md5_list is empty! scanResult: %s, md5checker: %s", scanComp, md5checker);
            return uriList;
        }

        // The component's manifest appears in the md5 list but is skipped, so it gets no URI.
        String filterPath = compId + ".manifest";
        Iterator schemeIterator = SafeCollections.iterator(scanComp.schemas);
        while (schemeIterator.hasNext()) {
            String scheme = (String) schemeIterator.next();
            for (Map.Entry<String, Md5Checker.Md5Pack> entry : md5checker.md5PackMap.entrySet()) {
                if (entry == null) {
                    continue;
                }

                String filePath = entry.getKey();
                Md5Checker.Md5Pack pack = entry.getValue();
                if (filePath == null || SafeCollections.equals(filePath, filterPath)) {
                    continue;
                }

                // 拼接 Uri, 文件 Uri 形如："scheme://${相对路径，unix分隔符/分隔的}"。
                String uri = scheme + "://" + filePath;

                // A listed file that is missing on disk still gets an entry, but without a usable
                // absolute path. getUriFile then rejects it at lookup time.
                String absolutePath = "";
                File file = new File(compRootDir, filePath);
                if (file.isFile()) {
                    absolutePath = file.getAbsolutePath();
                } else {
                    Logger.warn(logTag, "compToUri, file is invalid! scanResult: %s, file: %s",
                            scanComp, file
                    );
                }

                // A null pack leaves the entry with a length of 0 and a null md5.
                long md5Length = 0;
                String md5 = null;
                if (pack != null) {
                    md5Length = pack.length;
                    md5 = pack.md5;
                }

                UriInfo uriInfo = new UriInfo(uri, compId, scanComp.getVersion(), filePath, absolutePath, md5Length, md5);
                uriList.add(uriInfo);
            }
        }
        return uriList;
    }

    /**
     * 根据uri查找文件
     */
    @Override
    public VitaUriFile getUriFile(String uri) {
        List<UriInfo> uriInfoList = SafeCollections.get(uriMap, uri);
        if (uriInfoList == null || uriInfoList.isEmpty()) {
            Logger.info(logTag, "loadPathByUri, not found uri in uriMap, uri: %s, uriMap: %s", uri, uriMap);
            return null;
        }

        // Only the first entry is used, even when several components produced the same URI.
        UriInfo uriInfo = SafeCollections.get(uriInfoList, 0);
        if (uriInfo == null || uriInfo.absolutePath == null) {
            Logger.warn(logTag, "loadPathByUri, absolutePath is null! uri: %s", uri);
            return null;
        }

        // Checked again at lookup time because the file may have been removed after the map was
        // built.
        if (!new File(uriInfo.absolutePath).isFile()) {
            Logger.warn(logTag, "loadPathByUri, file wrong! not exists or not file! uri: %s, absolutePath: %s", uri, uriInfo.absolutePath);
            return null;
        }

        // The result carries the component's install time as reported by the debugger.
        return new VitaUriFile(uriInfo, debugger.getCompInstallTime(uriInfo.compId));
    }

    @Override
    public VitaUriFile getUriFileWithVersion(String compId, String relativePath) {
        // Unlike getUriFile, this path checks whether the debugger is enabled and ignores the URI
        // map entirely.
        if (!debugger.isEnable()) {
            return null;
        }

        if (relativePath == null || TextUtils.isEmpty(relativePath)) {
            Logger.warn(logTag, "loadPathByRelative: empty relativePath!");
            return null;
        }

        final File debugRootDir = debugger.getDebuggerDir();
        if (debugRootDir == null) {
            Logger.warn(logTag, "loadPathByRelative: debug dir is null!");
            return null;
        }

        // compId is used directly as the directory name under the debug root, not the scanned
        // dirName. For example, root /d, compId a and relativePath x/y.js give /d/a/x/y.js.
        String debugFilePath = debugRootDir.getAbsolutePath()
                + File.separator + compId
                + File.separator + relativePath;

        File debugFile = new File(debugFilePath);
        if (!SafeCollections.exists(debugFile) || !debugFile.isFile()) {
            Logger.warn(logTag, "loadPathByRelative: debug file is not exists!");
            return null;
        }

        Logger.info(logTag, "loadPathByRelative: success! %s to %s", relativePath, debugFilePath);
        return new VitaUriFile(debugFilePath);
    }
}
