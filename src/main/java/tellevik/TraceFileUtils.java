package tellevik;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

/**
 * Line reading and value storing for the trace parser.
 */
public class TraceFileUtils {

    /**
     * The next line without its terminator, with NUL characters left by the native writer removed;
     * null at the end.
     */
    public static String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        return line == null ? null : line.replace("\u0000", "");
    }

    /**
     * Stores the value under the key; with append, an existing value is kept and this one added
     * after it.
     */
    public static void putValue(Map<String, String> map, String key, String value, boolean append) {
        String old = map.get(key);
        map.put(key, append && old != null ? old + value : value);
    }
}
