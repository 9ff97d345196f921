package tellevik;

import java.io.IOException;

/**
 * Appends one "key:" section to a trace file, in the layout the trace parser reads: the key line,
 * the value, then a blank line.
 */
public class ExtraInfoWriter {

    public static void write(String path, String key, String value) throws IOException {
        ExtraDataStore.getInstance().append(path, "\n\n" + key + ":\n" + value + "\n\n");
    }
}
