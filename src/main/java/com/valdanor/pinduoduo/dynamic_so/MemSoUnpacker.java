/*
 * Fallback for a .so that failed to unpack to disk with a permission or no-space error. It reads
 * the ABI-specific 7z archive bundled in the app assets, extracts the matching library into a byte
 * array and registers it with MemSoManager. retryMemSoUnpack decides whether the fallback applies
 * and stores the result. unpackSoFromAssets finds and validates the archive entry, and
 * readStreamToBytes drains a stream into memory.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.IoUtils;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.so.MemSoFile;
import com.valdanor.pinduoduo.so_loader.so.MemSoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import xmg.mobilebase.sevenz.SevenZipEntry;
import xmg.mobilebase.sevenz.SevenZipInputStream;

class MemSoUnpacker {

    /**
     * Returns result unchanged unless it is -1, the library is allowed and the memory feature is
     * on. In that case it returns 0 when an in-memory copy exists or was just stored, and -1
     * otherwise, including for errors other than permission or no space.
     */
    public static long retryMemSoUnpack(long result, String soName, SoBuildInfo buildInfo, String errMsg) {
        if (result != -1) {
            return result;
        }

        if (!MemSoManager.isAllowed(soName)) {
            return result;
        }

        if (!MemSoManager.isMemSoEnabled()) {
            return result;
        }

        if (!TextUtils.isEmpty(errMsg)) {
            Logger2.info("MemSoUnpackManager", "MemSoUnpack " + soName + " errMsg:" + errMsg);
            if (errMsg.contains("Permission denied") || errMsg.contains("No space left on device")) {
                // An earlier call may already have stored the library; checking first skips the
                // asset read.
                if (MemSoManager.getMemSoFile(soName) != null) {
                    Logger2.info("MemSoUnpackManager","MemSoUnpack " + soName + " success, already by recheck 1");
                    return 0;
                }
                SoMonitorReporter.reportMemSoUnpack(soName, "start", errMsg, null);
                Pair<MemSoFile, String> pair = unpackSoFromAssets(soName, buildInfo);
                if (pair.first == null) {
                    SoMonitorReporter.reportMemSoUnpack(soName, "fail", errMsg, pair.second);
                    Logger2.warn("MemSoUnpackManager", pair.second);
                    return -1;
                } else {
                    SoMonitorReporter.reportMemSoUnpack(soName, "success", errMsg, null);
                    Logger2.info("MemSoUnpackManager", pair.second);
                    // Locking on the interned string gives one lock per library name. Another
                    // caller can unpack at the same time, so the second check keeps the first
                    // stored copy and discards this one.
                    synchronized ((soName + "_mem_so").intern()) {
                        if (MemSoManager.getMemSoFile(soName) != null) {
                            Logger2.info("MemSoUnpackManager","MemSoUnpack " + soName + " success, already by recheck 2");
                            return 0;
                        }
                        MemSoManager.putMemSoFile(soName, pair.first);
                        return 0;
                    }

                }
            }
        }
        return -1;
    }


    /**
     * Returns the unpacked file with a success message, or null with the reason. Only the first
     * .so entry whose name splits into at least four parts is examined, because every check after
     * that returns and later entries are never read. If no entry qualifies, the bare prefix
     * message comes back.
     */
    private static Pair<MemSoFile, String> unpackSoFromAssets(String soName, SoBuildInfo buildInfo) {
        String errorMsg = "MemSoUnpack " + soName +" fail, ";
        SevenZipInputStream in = null;
        try {
            final boolean is64 = ProcessUtil.is64Bit();
            final String ABI = is64 ? "arm64-v8a" : "armeabi-v7a";
            Logger2.info("MemSoUnpackManager", "MemSoUnpack " + soName + " start to memory is64:" + is64);
            AssetManager assetManager = NewBaseApplication.getContext().getResources().getAssets();
            // The asset path is so_<ABI>/lib<soName>.7z, and readStreamToBytes closes the asset
            // stream.
            byte[] src = readStreamToBytes(assetManager.open("so_" + ABI + "/lib" + soName + ".7z"));
            if (src == null || src.length == 0) {
                return new Pair<>(null, errorMsg + "copy 7z fail");
            }

            in = new SevenZipInputStream(new ByteArrayInputStream(src));
            SevenZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory() || TextUtils.isEmpty(entry.getName()) || !entry.getName().endsWith(".so")) {
                    Logger2.info("MemSoUnpackManager", "MemSoUnpack ignore entry:" + entry.getName());
                    continue;
                }
                String entryName = entry.getName();
                String[] parts = entryName.split("_|\\.");
                if (parts.length < 4) {
                    Logger2.error("MemSoUnpackManager", "MemSoUnpack invalid entryName:" + entryName);
                    continue;
                }
                // entry names look like lib<soName>_<version>_<32-char hash>.so
                int hashIndex = entryName.length() - 3 - 1 - parts[parts.length - 3].length() - 1 - 32;
                final String entryVersionName = entryName.substring(0, entryName.length() - 3);
                String entrySoName = entryName.substring(3, hashIndex);
                if (!soName.equals(entrySoName)) {
                    return new Pair<>(null, errorMsg + "name not equals");
                }
                // entryVersionName is the entry name without .so, and it must contain the build's
                // virtualVersion.
                if (!entryVersionName.contains(buildInfo.virtualVersion)) {
                    return new Pair<>(null, errorMsg + "virtual not equals");
                }
                // Reads the current entry's data. readStreamToBytes also closes the archive
                // stream, which is fine because every branch below returns.
                byte[] bytes = readStreamToBytes(in);
                if (bytes != null && bytes.length != 0) {
                    MemSoFile memSoFile = new MemSoFile(bytes, buildInfo.version, entryVersionName);
                    return new Pair<>(memSoFile, "MemSoUnpack " + soName + " success");
                }
                return new Pair<>(null, errorMsg + "unpack 7z fail");
            }
        } catch (Exception e) {
            Logger2.error("MemSoUnpackManager", "MemSoUnpack err:", e);
            errorMsg += SafeCollections.stackTraceOf(e);
        } finally {
            IoUtils.closeQuietly(in);
        }

        return new Pair<>(null, errorMsg);
    }



    /**
     * Copies the stream to a byte array and always closes the input. It returns null if reading
     * throws, never a partial array. The loop ends on the first read that returns 0 or -1.
     */
    private static byte[] readStreamToBytes(InputStream inputStream) {
        byte[] dataBytes = null;
        ByteArrayOutputStream outSteam = null;
        try {
            outSteam = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outSteam.write(buffer, 0, len);
            }
            dataBytes = outSteam.toByteArray();
        } catch (Exception e) {
            Logger2.error("MemSoUnpackManager", "copyStreamToByteArray err:", e);
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outSteam);
        }
        return dataBytes;
    }
}
