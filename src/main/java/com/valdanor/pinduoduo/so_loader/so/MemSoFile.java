/*
 * In-memory library image with its name and version. Byte access is synchronized so reading and
 * clearing do not interleave.
 */
package com.valdanor.pinduoduo.so_loader.so;

public class MemSoFile {
    private final String soName;
    private byte[] bytes;

    private final String version;


    public MemSoFile(byte[] bytes, String soName, String version) {
        this.bytes = bytes;
        this.soName = soName;
        this.version = version;
    }

    public synchronized byte[] getBytes() {
        return bytes;
    }

    /**
     * Swaps in an empty array instead of null, so later getBytes callers see length 0, which
     * loadMemSo rejects.
     */
    public synchronized void clearBytes() {
        bytes = new byte[0];
    }

    public String getSoName() {
        return soName;
    }

    public String getVersion() {
        return version;
    }
}
