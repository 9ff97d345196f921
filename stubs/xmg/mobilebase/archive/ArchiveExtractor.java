// Stand-in for the maker's archive library, which no registry serves: unpacks 7z archives
// with Apache Commons Compress.
package xmg.mobilebase.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xmg.mobilebase.sevenz.SevenZipEntry;
import xmg.mobilebase.sevenz.SevenZipInputStream;

/**
 * Unpacks a 7z archive into a directory.
 */
public class ArchiveExtractor {

    public static void extract(InputStream in, String dir) throws IOException {
        File root = new File(dir).getCanonicalFile();
        try (SevenZipInputStream zin = new SevenZipInputStream(in)) {
            SevenZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                unpack(root, entry.getName(), entry.isDirectory(), zin);
            }
        }
    }

    /**
     * Writes one entry of an archive under root from the stream positioned at its bytes; the
     * brotli tar stand-in unpacks its entries through this too.
     */
    public static void unpack(File root, String name, boolean directory, InputStream in) throws IOException {
        File target = new File(root, name).getCanonicalFile();
        if (!target.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("entry outside target dir: " + name);
        }
        if (directory) {
            target.mkdirs();
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create dir: " + parent);
        }
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(target)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
