/*
 * Wraps another VitaComp and forwards every call to it unchanged, adding usage reporting to the
 * four resource accessors. After the delegate answers, the component id and requested path are
 * passed to CompIndexHelper and then to CompResourceVisitHelper. getFile, getFileWithoutMoved and
 * getInputStream report only when the delegate returns non-null, while getBytes reports after
 * every call. The wrapper keeps no state of its own beyond the delegate.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class TrackingVitaComp implements VitaComp {
    /**
     * Wrapped component that answers every call; getCompId is read from it again for each report.
     */
    private final VitaComp delegate;

    public TrackingVitaComp(VitaComp delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public String getSoVirtualVersion() {
        return delegate.getSoVirtualVersion();
    }

    @Override
    public String getCompId() {
        return delegate.getCompId();
    }

    @Override
    public long getInstallTime() {
        return delegate.getInstallTime();
    }

    @Override
    public List<String> listFiles() {
        return delegate.listFiles();
    }

    @Override
    public File getFile(String path) {
        File file = delegate.getFile(path);
        // A null result is returned without reporting, so a failed lookup is not recorded as a
        // visit.
        if (file != null) {
            CompIndexHelper.getInstance().reportResourceInfo(getCompId(), path);
            CompResourceVisitHelper.getInstance().updateVisitData(getCompId(), path);
        }
        return file;
    }

    @Override
    public File getFileWithoutMoved(String relativePath) {
        File file = delegate.getFileWithoutMoved(relativePath);
        if (file != null) {
            CompIndexHelper.getInstance().reportResourceInfo(getCompId(), relativePath);
            CompResourceVisitHelper.getInstance().updateVisitData(getCompId(), relativePath);
        }
        return file;
    }

    @Override
    public boolean isMoved() {
        return delegate.isMoved();
    }

    @Override
    public File getRootDir() {
        return delegate.getRootDir();
    }

    @Override
    public InputStream getInputStream(String path) {
        InputStream inputStream = delegate.getInputStream(path);
        if (inputStream != null) {
            CompIndexHelper.getInstance().reportResourceInfo(getCompId(), path);
            CompResourceVisitHelper.getInstance().updateVisitData(getCompId(), path);
        }
        return inputStream;
    }

    @Override
    public byte[] getBytes(String path) {
        byte[] bytes = delegate.getBytes(path);
        // There is no null check here, so requests that yield null bytes are reported as well.
        CompIndexHelper.getInstance().reportResourceInfo(getCompId(), path);
        CompResourceVisitHelper.getInstance().updateVisitData(getCompId(), path);
        return bytes;
    }

    @Override
    public String getType() {
        return delegate.getType();
    }

    @Override
    public boolean isUseNewDir() {
        return delegate.isUseNewDir();
    }

    @Override
    public boolean isReleased() {
        return delegate.isReleased();
    }

    @Override
    public void release() {
        delegate.release();
    }
}
