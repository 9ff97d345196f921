/*
 * Gives read access to an installed component described by a LocalComponentInfo. Its file list
 * comes from an md5 checker that is either passed in or read from '<uniqueName>.md5checker' in the
 * component directory. A file is first looked up under the component directory and then, when the
 * info names an absolute files dir, under that dir; only files the checker lists are handed out.
 * getFilesDir chooses the directory that actually holds the files, and getRootDir returns it.
 * getBytes tries the module memory cache before disk and reports disk read timings.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import android.text.TextUtils;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.FilePatchStore;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReadableVitaCompImpl implements DirectoryVitaComp {
    private static final String TAG = "Vita.ReadableVitaCompImpl";
    protected final LocalComponentInfo info;
    /**
     * Holds the checker's file list after the first listFiles call that finds one. It is only
     * appended to, so it is not rebuilt even if md5Checker is later replaced.
     */
    private final List<String> fileCache = Collections.synchronizedList(new ArrayList<String>());
    protected Md5Checker md5Checker;

    public ReadableVitaCompImpl(LocalComponentInfo info, Md5Checker md5Checker) {
        this.info = info;
        this.patchManager = VitaContext.getFileSeparatePatchManager();
        this.md5Checker = md5Checker;
    }

    private void initMd5Checker() {
        final File compDir = new File(VitaContext.getDirForComponent(getCompId()), info.dirName);
        // The path is <component dir>/<dirName>/<uniqueName>.md5checker, inside the directory
        // getDir returns.
        this.md5Checker = Md5CheckerReader.read(new File(compDir, info.uniqueName + ".md5checker").getAbsolutePath());
    }

    private final FilePatchStore patchManager;

    /**
     * This constructor reads the checker from disk. The other one takes a checker already loaded,
     * and a null there is tolerated by the null checks in listFiles and getCompSize.
     */
    public ReadableVitaCompImpl(LocalComponentInfo info) {
        this.info = info;
        this.patchManager = VitaContext.getFileSeparatePatchManager();
        initMd5Checker();
    }


    @Override
    public File getDir() {
        return new File(VitaContext.getDirForComponent(getCompId()), getDirName());
    }

    @Override
    public File getFilesDir() {
        // A recorded absolute files dir wins. Otherwise the component dir is used, unless a
        // file-separate patch exists. Each failure on the patch path (no patch object, no actual
        // dir, or a path that is not an existing directory) is reported as fileSeparate and falls
        // back to the component dir, so the result is never null.
        if (!TextUtils.isEmpty(info.getAbsFilesDir())) {
            return new File(info.getAbsFilesDir());
        }
        if (!patchManager.hasPatch(getCompId())) {
            return getDir();
        }
        final IFileSeparatePatch patch = patchManager.getPatch(getCompId());
        if (patch == null) {
            Logger2.d(TAG, "compId: %s, file separate but patch is null", getCompId());
            VitaContext.getErrorReporter().onCompUnexpected("fileSeparate", getCompId());
            return getDir();
        }
        final String compActualDir = patch.getCompActualDir(getCompId(), getVersion());
        if (compActualDir == null) {
            Logger2.d(TAG, "compId: %s, file separate but actualDir is null", getCompId());
            VitaContext.getErrorReporter().onCompUnexpected("fileSeparate", getCompId());
            return getDir();
        }
        final File filesDir = new File(compActualDir);
        if (!SafeCollections.exists(filesDir) || !filesDir.isDirectory()) {
            Logger2.d(TAG, "compId: %s, file separate but actualDir is not exist", getCompId());
            VitaContext.getErrorReporter().onCompUnexpected("fileSeparate", getCompId());
            return getDir();
        }
        return filesDir;
    }

    @Override
    public String getDirName() {
        return info.dirName;
    }

    @Override
    public long getCompSize() {
        // Sums the recorded lengths of all checker entries, manifest included; entries of 100 and
        // 250 bytes give 350. Returns 0 without a checker.
        if (md5Checker == null || md5Checker.md5PackMap == null) {
            return 0;
        }
        long result = 0L;
        for (Md5Checker.Md5Pack pack : md5Checker.md5PackMap.values()) {
            result += pack.length;
        }
        return result;
    }

    @Override
    public String getVersion() {
        return info.version;
    }

    @Override
    public String getSoVirtualVersion() {
        // {"virtualVersion":"3"} gives "3". A missing key makes optString return "", which becomes
        // null. Malformed JSON is logged and also yields null.
        if (TextUtils.isEmpty(info.privateProperties)) {
            return null;
        }
        try {
            final JSONObject jsonProperties = new JSONObject(info.privateProperties);
            final String virtualVersion = jsonProperties.optString("virtualVersion");
            return TextUtils.isEmpty(virtualVersion) ? null : virtualVersion;
        } catch (Exception e) {
            Logger2.e(TAG, "getSoVirtualVersion", e);
        }
        return null;
    }

    @Override
    public String getCompId() {
        return info.uniqueName;
    }

    @Override
    public long getInstallTime() {
        return info.getInstallTime();
    }

    @Override
    public List<String> listFiles() {
        // Returns a copy so callers cannot change the cache. The call that fills the cache returns
        // the list it just built instead.
        if (!fileCache.isEmpty()) {
            return new ArrayList<>(fileCache);
        }
        if (md5Checker == null || md5Checker.md5PackMap == null) {
            return new ArrayList<>();
        }

        final List<String> list = new ArrayList<>(md5Checker.md5PackMap.keySet());
        // The '<uniqueName>.manifest' entry is left out, so getFile never treats it as a readable
        // file.
        list.remove(getCompId() + ".manifest");
        fileCache.addAll(list);
        return list;
    }

    @Override
    public InputStream getInputStream(String path) {
        final File file = getFile(path);
        if (file == null) {
            return null;
        }
        if (file.isDirectory()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            return null;
        }
    }

    @Override
    public File getFile(String path) {
        return resolveFile(path, true);
    }

    private File resolveFile(String path, boolean fromAbsFileDir) {
        // All leading slashes are stripped, so "//img/a.png" is looked up as "img/a.png". That
        // stripped form is also what is matched against listFiles below.
        while (path.startsWith("/")) {
            path = SafeIndexUtils.safeSubstring(path, 1);
        }

        // Paths that start with "../", contain "/../" or end with "/.." are refused, as are empty
        // paths, "..", "." and "./", and all are reported as invalidPath.
        if ((path.startsWith("../") || path.contains("/../") || path.isEmpty())
                || path.equals("..") || path.endsWith("/..") || path.equals(".") || path.equals("./")) {
            final Map<String, String> tagMap = new HashMap<>();
            SafeCollections.putSafe(tagMap, "path", path);
            VitaContext.getErrorReporter().onCompUnexpected("invalidPath", getCompId(), tagMap);
            return null;
        }

        File file;
        String absFilesDir = null;
        // Without fromAbsFileDir, absFilesDir stays null and the fallback below is skipped.
        // getFileWithoutMoved relies on this to look only in the component dir.
        if (fromAbsFileDir) {
            absFilesDir = info.getAbsFilesDir();
        }
        file = new File(getDir(), path);
        // fall back to the moved files dir when the file is missing in the component dir
        if (!SafeCollections.exists(file)) {
            Logger2.d(TAG, "compId: %s, path: %s not exist", getCompId(), path);
            if (TextUtils.isEmpty(absFilesDir)) {
                return null;
            }
            file = new File(absFilesDir, path);
            if (!SafeCollections.exists(file)) {
                Logger2.d(TAG, "compId: %s, path: %s not exist in absFilesDir", getCompId(), path);
                return null;
            }
        }

        // A path that resolves to the component dir itself or to the moved files dir itself is
        // refused. The comparison is on absolute path strings, so only an exact textual match is
        // caught.
        if (TextUtils.equals(file.getAbsolutePath(), getDir().getAbsolutePath())) {
            Logger2.d(TAG, "compId: %s,  forbid get the root dir of path", getCompId(), path);
            return null;
        }
        if (TextUtils.equals(file.getAbsolutePath(), absFilesDir)) {
            Logger2.d(TAG, "compId: %s,  forbid get the root dir of path", getCompId(), path);
            return null;
        }

        // A regular file must also appear in listFiles under the stripped path, or it is reported
        // as readNonExistFile. Directories skip this check.
        if (file.isFile()) {
            if (listFiles().contains(path)) {
                return file;
            }
            VitaContext.getErrorReporter().onCompUnexpected("readNonExistFile", getCompId());
            return null;
        }
        if (file.isDirectory()) {
            return file;
        }

        return null;
    }

    @Override
    public File getFileWithoutMoved(String path) {
        return resolveFile(path, false);
    }

    @Override
    public boolean isMoved() {
        return !TextUtils.isEmpty(info.getAbsFilesDir());
    }

    @Override
    public File getRootDir() {
        // The root dir is the files dir, so a moved or patched component exposes the directory
        // that actually holds its files.
        return getFilesDir();
    }

    @Override
    public byte[] getBytes(String path) {
        final byte[] bytes = VitaContext.getModuleProvider().getMemoryCache().getBytes(this, path);
        if (bytes != null) {
            return bytes;
        }
        // Only the disk read is timed. The report marks the read as a cache miss and gives the
        // elapsed time in nanoseconds.
        long start = System.nanoTime();
        byte[] buf = IoUtils.readFileToBytes(getFile(path));
        VitaContext.getVitaReporter().onReport("cache",
                ConcurrentMapBuilder.of("comp_id", getCompId())
                .put("mode", "default")
                .put("hit", "false")
                .put("type", "cache")
                .put("relative_path", path)
                .build(),
                null,
                null,
                ConcurrentMapBuilder.of("cost_time", System.nanoTime() - start).build());
        return buf;
    }

    @Override
    public String getType() {
        return info.type != null ? info.type : "";
    }

    /**
     * This type keeps no release state: it never reports itself released, and release() does
     * nothing. ReadableVitaCompWithLock adds both.
     */
    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isUseNewDir() {
        return info.useNewDir;
    }
}
