package com.valdanor.testing;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * StatFs for tests: the sizes of the host disk that holds the path (its nearest existing
 * folder), where Robolectric's own shadow reports an empty disk for any path not registered.
 */
@Implements(StatFs.class)
public class HostStatFs {
    private static final int BLOCK_SIZE = 4096;

    private File disk;

    @Implementation
    protected void __constructor__(String path) {
        restat(path);
    }

    @Implementation
    protected void restat(String path) {
        File file = new File(path).getAbsoluteFile();
        while (!file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        disk = file;
    }

    @Implementation
    protected int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Implementation
    protected long getBlockSizeLong() {
        return BLOCK_SIZE;
    }

    @Implementation
    protected int getBlockCount() {
        return (int) Math.min(Integer.MAX_VALUE, getBlockCountLong());
    }

    @Implementation
    protected long getBlockCountLong() {
        return disk.getTotalSpace() / BLOCK_SIZE;
    }

    @Implementation
    protected int getFreeBlocks() {
        return (int) Math.min(Integer.MAX_VALUE, getFreeBlocksLong());
    }

    @Implementation
    protected long getFreeBlocksLong() {
        return disk.getFreeSpace() / BLOCK_SIZE;
    }

    @Implementation
    protected int getAvailableBlocks() {
        return (int) Math.min(Integer.MAX_VALUE, getAvailableBlocksLong());
    }

    @Implementation
    protected long getAvailableBlocksLong() {
        return disk.getUsableSpace() / BLOCK_SIZE;
    }

    @Implementation
    protected long getFreeBytes() {
        return getFreeBlocksLong() * BLOCK_SIZE;
    }

    @Implementation
    protected long getAvailableBytes() {
        return getAvailableBlocksLong() * BLOCK_SIZE;
    }

    @Implementation
    protected long getTotalBytes() {
        return getBlockCountLong() * BLOCK_SIZE;
    }
}
