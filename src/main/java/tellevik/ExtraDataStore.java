package tellevik;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Appends text to trace files.
 */
public class ExtraDataStore {
    private static final ExtraDataStore INSTANCE = new ExtraDataStore();

    public static ExtraDataStore getInstance() {
        return INSTANCE;
    }

    public synchronized void append(String path, String content) throws IOException {
        FileOutputStream out = new FileOutputStream(path, true);
        try {
            out.write(content.getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
    }
}
