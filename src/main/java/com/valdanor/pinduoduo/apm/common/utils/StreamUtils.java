package com.valdanor.pinduoduo.apm.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StreamUtils {

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            FileUtils.closeQuietly(is);
        }
    }
}
