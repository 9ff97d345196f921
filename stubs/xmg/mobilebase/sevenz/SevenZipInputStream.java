// Stand-in for the maker's 7z library, which no registry serves: over Commons Compress.
package xmg.mobilebase.sevenz;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a 7z archive entry by entry, like ZipInputStream: getNextEntry moves to the next entry and
 * read returns that entry's bytes. The archive is buffered in memory, since 7z needs random access.
 */
public class SevenZipInputStream extends InputStream {
    private final SevenZFile file;

    public SevenZipInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        file = new SevenZFile(new SeekableInMemoryByteChannel(out.toByteArray()));
    }

    public SevenZipEntry getNextEntry() throws IOException {
        SevenZArchiveEntry entry = file.getNextEntry();
        return entry == null ? null : new SevenZipEntry(entry);
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
