package com.valdanor.pinduoduo.arch.vita.database.uri;

/**
 * Row of the UriInfo table: where the file behind a resource uri lies in one component version.
 * The key is (uri, compId, version).
 */
public class UriInfo {
    public String uri;
    public String compId;
    public String version;
    public String relativePath;
    public String absolutePath;
    public long length;
    public String md5;

    public UriInfo(String uri, String compId, String version, String relativePath, String absolutePath, long length, String md5) {
        this.uri = uri;
        this.compId = compId;
        this.version = version;
        this.relativePath = relativePath;
        this.absolutePath = absolutePath;
        this.length = length;
        this.md5 = md5;
    }
}
