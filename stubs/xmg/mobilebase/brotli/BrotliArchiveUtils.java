// Stand-in for the maker's brotli library, which no registry serves: unpacks brotli-compressed
// tar archives with the served brotli decoder and Commons Compress.
package xmg.mobilebase.brotli;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.brotli.dec.BrotliInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unpacks a brotli-compressed tar archive into a directory.
 */
public class BrotliArchiveUtils {

    public static void extract(InputStream in, String dir) throws IOException {
        File root = new File(dir).getCanonicalFile();
        try (TarArchiveInputStream tin = new TarArchiveInputStream(new BrotliInputStream(in))) {
            TarArchiveEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = tin.getNextTarEntry()) != null) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create dir: " + parent);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int len;
                    while ((len = tin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
