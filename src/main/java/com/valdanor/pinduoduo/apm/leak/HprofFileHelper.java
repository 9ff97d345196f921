package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.basiccomponent.memorydump.HprofDumper;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs heap dumps for upload: the dump (cropped when the native cropper is there) and its report
 * fields go into one zip named "type_time.zip" in the upload directory, where files wait until
 * their upload succeeds or they expire.
 */
final class HprofFileHelper {
    private static final String TAG = "Papm.Leak.HprofFile";
    private static final String SUFFIX = ".zip";
    private static final long EXPIRE_MS = 7 * 24 * 60 * 60 * 1000L;

    private static File getUploadDir() {
        return new File(ApmContext.getInstance().getPapmDirectory(), "leak" + File.separator + "upload");
    }

    static void prepare() {
        File dir = getUploadDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Returns the packed file's path, or "" when packing failed. The raw dump is deleted either
     * way.
     */
    static String save(HprofParser parser, String time) {
        File raw = parser.getDumpFile();
        File cropped = new File(raw.getAbsolutePath() + ".crop");
        File target = new File(getUploadDir(), parser.getType() + "_" + time + SUFFIX);
        try {
            HprofDumper.cropHprof(raw.getAbsolutePath(), cropped.getAbsolutePath());
            File dump = cropped.exists() && cropped.length() > 0 ? cropped : raw;
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
            try {
                zip.putNextEntry(new ZipEntry("dump.hprof"));
                FileUtils.copyFileToStream(dump, zip);
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("report.json"));
                zip.write(new JSONObject(parser.getReportMap()).toString().getBytes(Charset.forName("UTF-8")));
                zip.closeEntry();
            } finally {
                zip.close();
            }
            return target.getAbsolutePath();
        } catch (Throwable e) {
            ApmLogger.error(TAG, "save hprof error!", e);
            FileUtils.deleteFile(target);
            return "";
        } finally {
            FileUtils.deleteFile(raw);
            FileUtils.deleteFile(cropped);
        }
    }

    /**
     * The oldest packed file, or "" when none waits.
     */
    static String getUploadFilePath() {
        File[] files = listPacked();
        return files.length == 0 ? "" : files[0].getAbsolutePath();
    }

    static void clearExpired() {
        long now = System.currentTimeMillis();
        for (File file : listPacked()) {
            if (now - file.lastModified() > EXPIRE_MS) {
                FileUtils.deleteFile(file);
            }
        }
    }

    /**
     * Removes anything in the upload directory that is not a non-empty packed file.
     */
    static void clearInvalid() {
        File[] files = getUploadDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.getName().endsWith(SUFFIX) || file.length() == 0) {
                FileUtils.deleteFile(file);
            }
        }
    }

    private static File[] listPacked() {
        File[] files = getUploadDir().listFiles((dir, name) -> name.endsWith(SUFFIX));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return files;
    }
}
