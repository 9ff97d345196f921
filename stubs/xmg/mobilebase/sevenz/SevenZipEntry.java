// Stand-in for the maker's 7z library, which no registry serves: over Commons Compress.
package xmg.mobilebase.sevenz;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;

/**
 * One entry of a 7z archive read by SevenZipInputStream.
 */
public class SevenZipEntry {
    private final SevenZArchiveEntry entry;

    SevenZipEntry(SevenZArchiveEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
