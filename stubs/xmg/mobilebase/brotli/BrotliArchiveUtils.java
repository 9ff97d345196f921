// Stand-in for the maker's brotli library, which no registry serves: unpacks brotli-compressed
// tar archives with the served brotli decoder and Commons Compress.
package xmg.mobilebase.brotli;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.brotli.dec.BrotliInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import xmg.mobilebase.archive.ArchiveExtractor;

/**
 * Unpacks a brotli-compressed tar archive into a directory.
 */
public class BrotliArchiveUtils {

    public static void extract(InputStream in, String dir) throws IOException {
        File root = new File(dir).getCanonicalFile();
        try (TarArchiveInputStream tin = new TarArchiveInputStream(new BrotliInputStream(in))) {
            TarArchiveEntry entry;
            while ((entry = tin.getNextTarEntry()) != null) {
                ArchiveExtractor.unpack(root, entry.getName(), entry.isDirectory(), tin);
            }
        }
    }
}
