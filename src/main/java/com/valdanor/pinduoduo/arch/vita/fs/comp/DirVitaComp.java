/*
 * Exposes a component unpacked in a plain directory, where files are read by relative path under
 * rootDir and only those listed in the component's md5checker file count as readable. listFiles
 * builds and caches the file list from that checker, and getFile checks the path and consults that
 * list. getInputStream and getBytes build on getFile. After release() most accessors report an
 * error and return a placeholder value.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DirVitaComp implements VitaComp {
    private static final String TAG = "Vita.DirVitaComp";
    private static final String DEFAULT_SO_VIRTUAL_VERSION = "0";

    private final File rootDir;
    private boolean released = false;
    private final String compId;
    private final String version;
    private final long installTime;
    private final Md5Checker md5Checker;
    private final List<String> cachedFiles = new ArrayList<>();

    public DirVitaComp(String compId, String version, long installTime, File rootDir) {
        this.rootDir = rootDir;
        this.compId = compId;
        this.version = version;
        this.installTime = installTime;
        // The checker is read once here from '<compId>.md5checker' in rootDir. If this gives null
        // or a checker without a pack map, listFiles is empty and getFile returns no regular
        // files.
        this.md5Checker = Md5CheckerReader.read(new File(rootDir, compId + ".md5checker").getAbsolutePath());
    }

    @Override
    public String getVersion() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getVersion() after released"));
            return "0.0.0";
        }
        return version;
    }

    @Override
    public String getSoVirtualVersion() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getSoVirtualVersion() after released"));
            return null;
        }
        return DEFAULT_SO_VIRTUAL_VERSION;
    }

    @Override
    public String getCompId() {
        return compId;
    }

    @Override
    public long getInstallTime() {
        return installTime;
    }

    @Override
    public List<String> listFiles() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke listFiles() after released"));
            return new ArrayList<>();
        }
        // The cache is filled by the first call that finds a checker, and later calls get a copy
        // of it. An empty cache looks the same as an unfilled one, so a component with no listed
        // files rebuilds the list on every call.
        if (!cachedFiles.isEmpty()) {
            return new ArrayList<>(cachedFiles);
        }
        if (md5Checker == null || md5Checker.md5PackMap == null) {
            return new ArrayList<>();
        }
        final List<String> list = new ArrayList<>(md5Checker.md5PackMap.keySet());
        // For example, compId "foo" with keys foo.manifest, a.js and img/b.png lists only a.js and
        // img/b.png.
        list.remove(getCompId() + ".manifest");
        cachedFiles.addAll(list);
        return cachedFiles;
    }

    @Override
    public File getRootDir() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getRootDir() after released"));
            return null;
        }
        return rootDir;
    }

    @Override
    public File getFile(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getFile() after released"));
            return null;
        }
        // Only one leading slash is stripped, so "//a" becomes "/a" and is then refused by the
        // check below.
        if (path.startsWith("/")) {
            path = SafeIndexUtils.safeSubstring(path, 1);
        }

        // Any path containing "..", even a name like "a..b.js", is refused, as are ".", "./" and
        // empty paths; the caller gets null and an invalidPath report.
        if ((path.contains("..") || SafeCollections.safeEquals(path, ".") || SafeCollections.safeEquals(path, "./") || path.startsWith("/") || path.isEmpty())) {
            HashMap<String, String> tagMap = new HashMap<>();
            SafeCollections.putSafe(tagMap, "path", path);
            VitaContext.getErrorReporter().onCompUnexpected("invalidPath", getCompId(), tagMap);
            return null;
        }
        File file;
        file = new File(rootDir, path);

        if (!SafeCollections.exists(file)) {
            Logger2.d(TAG, "compId: %s, path: %s not exist", getCompId(), path);
            return null;
        }
        // An existing regular file is returned only if the checker lists it under the same
        // relative path. A file present on disk but not listed is reported as readNonExistFile.
        if (file.isFile()) {
            if (listFiles().contains(path)) {
                return file;
            }
            VitaContext.getErrorReporter().onCompUnexpected("readNonExistFile", getCompId());
            return null;
        }
        // Directories are returned without consulting the list. Anything that exists but is
        // neither a file nor a directory yields null.
        if (file.isDirectory()) {
            return file;
        }
        return null;
    }

    @Override
    public File getFileWithoutMoved(String path) {
        return getFile(path);
    }

    @Override
    public boolean isMoved() {
        return false;
    }

    @Override
    public InputStream getInputStream(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getInputStream() after released"));
            return null;
        }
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
    public byte[] getBytes(String path) {
        // The shared memory cache is tried first. On a miss the file is read through getFile, so
        // the same path and list checks apply.
        final byte[] bytes = VitaContext.getModuleProvider().getMemoryCache().getBytes(this, path);
        if (bytes != null) {
            return bytes;
        }
        return IoUtils.readFileToBytes(getFile(path));
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public String getType() {
        return "";
    }

    @Override
    public boolean isUseNewDir() {
        return false;
    }

    @Override
    public boolean isScanDebug() {
        return true;
    }
}
