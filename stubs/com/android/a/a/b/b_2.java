// Stand-in for a type of the web-kernel SDK, which no registry serves.
package com.android.a.a.b;

import java.io.File;
import java.util.Map;

/**
 * A kernel component to copy: its directory and its extra data.
 */
public class b_2 {
    private File dir;
    private Map<String, String> extraData;

    public File a() {
        return dir;
    }

    public Map<String, String> b() {
        return extraData;
    }
}
