package com.valdanor.pinduoduo.vita.patch.md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a component's md5 checker file, a UTF-8 JSON text.
 */
public class Md5FileReader {

    public static String readFile(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (InputStream in = new FileInputStream(file);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, len);
            }
        }
        return builder.toString();
    }
}
