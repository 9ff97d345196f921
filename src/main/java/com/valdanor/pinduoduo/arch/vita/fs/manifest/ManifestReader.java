/*
 * Parses a component's .manifest text file and returns the lines of its KEEP section. The expected
 * layout is a first line ending with the header marker, a second line starting with VERSION:, then
 * any lines, a line equal to KEEP: once trimmed, and the kept paths after it. readKeep never
 * returns null: a null file or any read or parse failure yields an empty set. Failures are
 * reported through the error reporter together with file diagnostics.
 */
package com.valdanor.pinduoduo.arch.vita.fs.manifest;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ManifestReader {
    private static final String TAG = "Vita.ManifestReader";

    private static final String MANIFEST_HEADER = "PDD_MANIFEST";
    private static final String VERSION_PREFIX = "VERSION:";
    private static final String KEEP_PREFIX = "KEEP:";


    public static Set<String> readKeep(File file, String compId, String compVersion) {
        if (file == null) {
            Logger2.logW(TAG, "read .manifest's keep, but manifestFile is null!");
            return new HashSet<>(0);
        }

        Set<String> set = readKeepInternal(file, compId, compVersion);
        return set == null ? new HashSet<String>(0) : set;
    }

    private static Set<String> readKeepInternal(File file, String compId, String compVersion) {
        Logger2.logI(TAG, "read .manifest's keep, compId: %s, compVer: %s, manifestFile: %s", compId, compVersion, file);
        BufferedReader reader = null;
        // Declared outside the try so the catch can attach the lines read so far to its report.
        String line0 = null, line1 = null;
        Set<String> ret = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            line0 = reader.readLine();
            // The line is trimmed and only its end is checked, so text before the header is
            // tolerated, for example " xPDD_MANIFEST " passes.
            if (line0 == null || !line0.trim().endsWith(MANIFEST_HEADER)) {
                Logger2.logE(TAG, "read .manifest's keep, but first line: %s", line0);
                throw newParseException("invalid first line of manifest", "FL");
            }
            line1 = reader.readLine();
            // Only the prefix is checked; the version value after it is not compared with
            // compVersion.
            if (line1 == null || !line1.trim().startsWith(VERSION_PREFIX)) {
                Logger2.logE(TAG, "read .manifest's keep, but version line: %s", line1);
                throw newParseException("invalid version line of manifest", "VL");
            }
            ret = new HashSet<>();
            String line;
            boolean keepFound = false;
            while ((line = reader.readLine()) != null) {
                // Only the first KEEP: line acts as the marker, so a later identical line is
                // stored as an entry; lines before the marker are skipped.
                if (!keepFound && KEEP_PREFIX.equals(line.trim())) {
                    keepFound = true;
                    continue;
                }
                if (keepFound) {
                    // Entries are added untrimmed, so surrounding spaces and blank lines become
                    // members of the set.
                    ret.add(line);
                }
            }
            Logger2.logI(TAG, "read .manifest's keep success, file size: %s", ret.size());
        } catch (Exception e) {
            // Maps the failure to a report type, for example a bad first line gives
            // invalidManifestWithFL and a missing file gives invalidManifestWithFNFE;
            // FileNotFoundException is tested before IOException because it is a subclass.
            String errType = e instanceof FileNotFoundException ? "invalidManifestWithFNFE" :
                    e instanceof SecurityException ? "invalidManifestWithSE" : e instanceof IOException ? "invalidManifestWithIOE" :
                            (e instanceof ManifestParseException ? ("invalidManifestWith" + ((ManifestParseException) e).mark) : "invalidManifest");
            HashMap<String, String> extra = new HashMap<>();
            SafeCollections.put(extra, "first_line", line0);
            SafeCollections.put(extra, "version_line", line1);
            SafeCollections.put(extra, "ret_content", ret != null ? ret.toString() : null);
            // file is non-null here because readKeep rejects null before calling in.
            SafeCollections.put(extra, "manifest_file", file.toString());
            SafeCollections.put(extra, "comp_version", compVersion);
            SafeCollections.put(extra, "exception", e.toString());
            SafeCollections.put(extra, "file_exists", SafeCollections.exists(file) + "");
            SafeCollections.put(extra, "is_file", file.isFile() + "");
            SafeCollections.put(extra, "can_read", file.canRead() + "");
            SafeCollections.put(extra, "last_modified", file.lastModified() + "");
            SafeCollections.put(extra, "file_length", file.length() + "");
            VitaContext.getErrorReporter().onCompUnexpected(errType, compId, extra);
            Logger2.logE(TAG, "fail to read .manifest's keep: ", e);
            // Partial results are dropped so readKeep falls back to an empty set.
            ret = null;
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return ret;
    }

    /**
     * mark is the short code appended to the report type.
     */
    private static ManifestParseException newParseException(String msg, String mark) {
        ManifestParseException e = new ManifestParseException(msg);
        e.mark = mark;
        return e;
    }

    /**
     * Only mark is set within this class; the other fields stay null.
     */
    public static class ManifestParseException extends Exception {
        public String mark;
        public String compUniqueName;
        public String compVersion;
        public File manifestFile;

        public ManifestParseException(String message) {
            super(message);
        }
    }
}
