/*
 * Describes one component file by its absolute path, with optional relative path, component id,
 * version and install time. getBytes first asks the module memory cache for the content. If the
 * cache returns null, it reads the file from disk and reports a cache miss with the elapsed time.
 * Equality and hashing use path, id, version and install time.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;

import java.io.File;
import java.util.Objects;

public class VitaUriFile {
    private static final String TAG = "VitaUriFile";

    private final String path;
    private String relativePath;
    private String compId;

    private String compVersion;
    private long compInstallTime;

    /**
     * This constructor leaves relativePath, compId and compVersion null and install time 0, so
     * getBytes passes nulls to the cache lookup.
     */
    public VitaUriFile(String path) {
        this.path = path;
    }

    public VitaUriFile(UriInfo uriFile, long install_time) {
        // Null paths from the UriInfo become empty strings; the id and version are copied as they
        // are.
        this.path = uriFile.absolutePath != null ? uriFile.absolutePath : "";
        this.relativePath = uriFile.relativePath != null ? uriFile.relativePath : "";
        this.compId = uriFile.compId;
        this.compVersion = uriFile.version;
        this.compInstallTime = install_time;
    }

    public String getPath() {
        return path;
    }

    public String getCompId() {
        return compId;
    }

    public String getCompVersion() {
        return compVersion;
    }

    public long getCompInstallTime() {
        return compInstallTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VitaUriFile assetsFile = (VitaUriFile) o;

        // relativePath is not compared, so two files that differ only in relative path are equal
        // and hash alike.
        return compInstallTime == assetsFile.compInstallTime &&
                SafeCollections.safeEquals(path, assetsFile.path) &&
                Objects.equals(compId, assetsFile.compId) &&
                Objects.equals(compVersion, assetsFile.compVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, compId, compVersion, compInstallTime);
    }

    @Override
    public String toString() {
        return "VitaUriFile{" +
                "path='" + path + '\'' +
                ", compId='" + compId + '\'' +
                ", compVersion='" + compVersion + '\'' +
                ", compInstallTime=" + compInstallTime +
                '}';
    }

    public byte[] getBytes() {
        byte[] content;

        // The cache is asked first, keyed by component id, relative path, absolute path and
        // version.
        content = VitaContext.getModuleProvider().getMemoryCache().getBytesByUri(this.compId, this.relativePath, this.path, this.compVersion);

        // A cache miss falls back to reading the whole file and reports hit=false, with the
        // relative path or an empty string.
        if (content == null) {
            long start = System.nanoTime();
            content = IoUtils.readFileToBytes(new File(path));
            // cost_time is in nanoseconds and covers only the disk read, because start is taken
            // after the cache lookup.
            VitaContext.getVitaReporter().onReport("cache", ConcurrentMapBuilder.of("comp_id", getCompId()).put("mode", "default").put("hit", "false").put("type", "cache").put("relative_path", relativePath != null ? relativePath : "")
                            .put("load_type", "uri").build(), null, null,
                    ConcurrentMapBuilder.of("cost_time", System.nanoTime() - start).build());

        }

        return content;
    }
}
