/*
 * Wraps a readable component in a lease that must be released. Each guarded accessor synchronizes
 * on the instance. After release it reports an error and returns a placeholder value; before
 * release it delegates to the base implementation. Successful lookups record which listed files
 * were handed out, so getReadFiles shows which parts were used. release() notifies listeners and
 * frees the ComponentManager lock named "getReadableComponent". If the instance is collected
 * without being released, the finalizer tells the listeners.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReadableVitaCompWithLock extends ReadableVitaCompImpl implements ReleasableComp {
    private static final String TAG = "Vita.ReadableVitaCompWithLock";
    /**
     * Uptime in milliseconds at construction, which excludes deep sleep. It compares only with
     * other SystemClock.uptimeMillis readings, not with wall-clock time.
     */
    private final long birthTime = SystemClock.uptimeMillis();
    private final List<ComponentListener> listeners = Collections.synchronizedList(new ArrayList<ComponentListener>());
    /**
     * Relative paths of listed files handed out by getFile, getFileWithoutMoved or getRootDir.
     * Because it is a set, repeated reads count once.
     */
    private final Set<String> readFiles = Collections.synchronizedSet(new HashSet<String>());
    private final ComponentManager componentManager;
    /**
     * Volatile so that the unsynchronized isReleased sees a release made by another thread under
     * the monitor.
     */
    private volatile boolean released = false;

    public ReadableVitaCompWithLock(ComponentManager componentManager, LocalComponentInfo info) {
        super(info);
        this.componentManager = componentManager;
    }

    public ReadableVitaCompWithLock(ComponentManager componentManager, LocalComponentInfo info, Md5Checker md5Checker) {
        super(info, md5Checker);
        this.componentManager = componentManager;
    }

    @Override
    public void setMd5Checker(Md5Checker md5Checker) {
        this.md5Checker = md5Checker;
    }


    @Override
    public String getMcmGroup() {
        return info.mcmGroupEnName;
    }

    @Override
    public synchronized String getVersion() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getVersion() after released"));
            return "0.0.0";
        }
        return super.getVersion();
    }

    @Override
    public synchronized String getSoVirtualVersion() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getSoVirtualVersion() after released"));
            return null;
        }
        return super.getSoVirtualVersion();
    }

    @Override
    public synchronized long getInstallTime() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getInstallTime() after released"));
            return 0;
        }
        return super.getInstallTime();
    }

    @Override
    public synchronized List<String> listFiles() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke listFiles() after released"));
            return new ArrayList<>();
        }
        return super.listFiles();
    }

    @Override
    public synchronized File getRootDir() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getRootDir() after released"));
            return null;
        }
        final File rootDir = super.getRootDir();
        if (rootDir != null) {
            // Handing out the whole root dir counts as reading every listed file, since the caller
            // can then open any of them directly.
            readFiles.addAll(listFiles());
        }
        return rootDir;
    }

    @Override
    public synchronized byte[] getBytes(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getBytes() after released"));
            return new byte[0];
        }
        return super.getBytes(path);
    }

    @Override
    public synchronized File getFile(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getFile() after released"));
            return null;
        }
        // The base lookup calls back into this class's synchronized listFiles. The monitor is
        // reentrant, so that call runs on the lock this thread already holds.
        final File file = super.getFile(path);
        if (file != null) {
            if (file.isFile()) {
                readFiles.add(path);
            } else if (file.isDirectory()) {
                // For a directory, every listed file beneath it is recorded, using the prefix
                // match in listFilesUnder.
                readFiles.addAll(listFilesUnder(path));
            }
        }
        return file;
    }

    @Override
    public synchronized File getFileWithoutMoved(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getFileWithoutMoved() after released"));
            return null;
        }
        final File file = super.getFileWithoutMoved(path);
        if (file != null) {
            if (file.isFile()) {
                readFiles.add(path);
            } else if (file.isDirectory()) {
                readFiles.addAll(listFilesUnder(path));
            }
        }
        return file;
    }

    @Override
    public synchronized boolean isMoved() {
        return super.isMoved();
    }

    @Override
    public synchronized InputStream getInputStream(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getInputStream() after released"));
            return null;
        }
        return super.getInputStream(path);
    }

    @Override
    public void addListener(ComponentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ComponentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public synchronized void release() {
        // A call after a completed release returns at once, without notifying listeners or
        // touching the manager lock.
        if (isReleased()) {
            return;
        }
        // notify listeners on a copy, then mark released and free the read lock
        final List<ComponentListener> listeners = new ArrayList<>(this.listeners);
        for (Iterator<ComponentListener> iterator = SafeCollections.safeIterator(listeners); iterator.hasNext(); ) {
            ComponentListener listener = iterator.next();
            listener.onRelease(this);
        }
        // The flag is set only after the listeners have run, so during onRelease the accessors
        // still return real values.
        released = true;
        componentManager.releaseLock("getReadableComponent");
    }

    @Override
    public List<String> getReadFiles() {
        // Returns a snapshot, so later reads do not show up in the returned list.
        return new ArrayList<>(readFiles);
    }

    @Override
    public long getTimeOfBirth() {
        return birthTime;
    }

    @Override
    public boolean isDirPrefixedByCompId() {
        // For compId "foo", dirName "foo_dir" gives true. It is a plain string prefix test, so
        // "foobar" matches too.
        return getDirName().startsWith(getCompId());
    }

    @Override
    public boolean usesNewDir() {
        return info.useNewDir;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the instance is collected. Listeners learn through onUnreleased that release()
        // was never called, and they are iterated over a copy.
        if (!isReleased()) {
            Logger2.e(TAG, "detect compKey: %s unRelease when finalize", getCompId());
            for (Iterator<ComponentListener> iterator = new ArrayList<>(listeners).iterator(); iterator.hasNext(); ) {
                ComponentListener listener = iterator.next();
                listener.onUnreleased(this);
            }
        }
        super.finalize();
    }

    private List<String> listFilesUnder(String path) {
        String prefix = path;
        // The trailing slash keeps "img" from matching "imgs/b.png" while still matching
        // "img/a.png". A path already ending in "/" is used as it is.
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }
        List<String> files = new ArrayList<>();
        for (Iterator<String> iterator = SafeCollections.safeIterator(listFiles()); iterator.hasNext(); ) {
            String next = iterator.next();
            if (next.startsWith(prefix)) {
                files.add(next);
            }
        }
        return files;
    }
}
