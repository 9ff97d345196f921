package com.valdanor.pinduoduo.vita.patch.inner;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.SafeUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.vita.patch.error.DecryptException;
import com.valdanor.pinduoduo.vita.patch.listener.PatchListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import xmg.mobilebase.archive.ArchiveExtractor;
import xmg.mobilebase.brotli.BrotliArchiveUtils;

/**
 * Builds a component directory from a downloaded package: the files of the old version are copied
 * into the target directory and the package (zip, 7z or brotli tar, optionally AES-encrypted) is
 * unpacked over them. The listener gets the decrypt time at start and the unpack time at the end.
 */
public class DiffPatcher {
    private static final String TAG = "Vita.DiffPatcher";
    private static final int FORMAT_ZIP = 0;
    private static final int FORMAT_7Z = 1;
    private static final int FORMAT_BR = 2;

    private final VitaCipher cipher;
    private volatile PatchListener patchListener;

    public DiffPatcher(VitaCipher cipher) {
        this.cipher = cipher;
    }

    public void setPatchListener(PatchListener patchListener) {
        this.patchListener = patchListener;
    }

    public void patchBr(String oldDir, String diffPath, String targetDir, int securityLevel, String securityKey) throws Exception {
        patch(oldDir, diffPath, targetDir, securityLevel, securityKey, FORMAT_BR);
    }

    public void patch7z(String oldDir, String diffPath, String targetDir, int securityLevel, String securityKey) throws Exception {
        patch(oldDir, diffPath, targetDir, securityLevel, securityKey, FORMAT_7Z);
    }

    public void patchDefault(String oldDir, String diffPath, String targetDir, int securityLevel, String securityKey) throws Exception {
        patch(oldDir, diffPath, targetDir, securityLevel, securityKey, FORMAT_ZIP);
    }

    private void patch(String oldDir, String diffPath, String targetDir, int securityLevel, String securityKey, int format) throws Exception {
        long start = System.currentTimeMillis();
        byte[] encrypted = null;
        byte[] plain = null;
        if (VitaCipher.isValidCipherLevel(securityLevel)) {
            byte[] key = cipher == null ? null : cipher.acquireSecureKey(securityKey);
            if (key == null || key.length == 0) {
                throw new DecryptException("no secure key for level " + securityLevel);
            }
            encrypted = Files.readAllBytes(new File(diffPath).toPath());
            plain = SafeUtils.aesDecrypt(encrypted, key);
            if (plain == null) {
                throw new DecryptException("decrypt fail: " + diffPath);
            }
        }
        long decryptTime = System.currentTimeMillis() - start;
        PatchListener listener = patchListener;
        if (listener != null) {
            listener.onStart(decryptTime);
        }

        long unpackStart = System.currentTimeMillis();
        File target = new File(targetDir);
        if (!target.exists() && !target.mkdirs()) {
            throw new IllegalStateException("cannot create dir: " + targetDir);
        }
        File old = oldDir == null ? null : new File(oldDir);
        if (old != null && old.isDirectory() && !old.getCanonicalPath().equals(target.getCanonicalPath())) {
            if (!FileUtils.copyFolder(old.getAbsolutePath(), targetDir)) {
                throw new IllegalStateException("copy old version fail: " + oldDir);
            }
        }
        try (InputStream in = plain != null ? new ByteArrayInputStream(plain) : new FileInputStream(diffPath)) {
            if (format == FORMAT_BR) {
                BrotliArchiveUtils.extract(in, targetDir);
            } else if (format == FORMAT_7Z) {
                ArchiveExtractor.extract(in, targetDir);
            } else {
                VitaUtils.extractZip(new ZipInputStream(in), targetDir);
            }
        }
        long unpackTime = System.currentTimeMillis() - unpackStart;
        Logger2.info(TAG, "patch %s into %s, decrypt %d ms, unpack %d ms", diffPath, targetDir, decryptTime, unpackTime);
        if (listener != null) {
            listener.onFinish(unpackTime);
        }
    }
}
