/*
 * Defines a strategy that unpacks an archive into a target directory, plus shared ready-made
 * instances. Four of them read the archive through the application's AssetManager, so archive is
 * an asset path rather than a file path. Streams are closed in finally blocks, so they are
 * released whether extraction succeeds or throws. Errors from opening or extracting propagate to
 * the caller.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import android.app.PddActivityThread;

import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

import xmg.mobilebase.archive.ArchiveExtractor;
import xmg.mobilebase.brotli.BrotliArchiveUtils;

public interface Extractor {
    String TAG = "Vita.Extractor";

    /**
     * Implementations may throw any exception; none of the instances below catch or translate
     * errors.
     */
    void extract(String archive, String dir) throws Exception;

    Extractor EMPTY_EXTRACTOR = new Extractor() {
        @Override
        public void extract(String archive, String dir) throws Exception {
            // Every call fails, so a caller that gets this instance always sees an exception
            // instead of a silent no-op.
            throw new Exception("empty extractor");
        }
    };

    Extractor DIR_EXTRACTOR = new Extractor() {
        @Override
        public void extract(String archive, String dir) throws Exception {
            // Copies the asset path named by archive to dir without unpacking anything.
            FileUtils.copyAsset(archive, dir);
        }
    };

    Extractor ASSET_EXTRACTOR = new Extractor() {
        @Override
        public void extract(String archive, String dir) throws Exception {
            InputStream in = null;
            try {
                in = PddActivityThread.currentApplication().getApplicationContext().getAssets().open(archive);
                ArchiveExtractor.extract(in, dir);
            } finally {
                VitaUtils.closeQuietly(in);
            }
        }
    };

    Extractor ZIP_ASSET_EXTRACTOR = new Extractor() {
        @Override
        public void extract(String archive, String dir) throws Exception {
            ZipInputStream zin = null;
            try {
                // Closing the ZipInputStream in the finally block also closes the asset stream it
                // wraps.
                zin = new ZipInputStream(PddActivityThread.currentApplication().getApplicationContext().getAssets().open(archive));
                VitaUtils.extractZip(zin, dir);
            } finally {
                VitaUtils.closeQuietly(zin);
            }
        }
    };

    Extractor BROTLI_ASSET_EXTRACTOR = new Extractor() {
        @Override
        public void extract(String archive, String dir) throws Exception {
            InputStream in = null;
            try {
                in = PddActivityThread.currentApplication().getApplicationContext().getAssets().open(archive);
                BrotliArchiveUtils.extract(in, dir);
            } finally {
                VitaUtils.closeQuietly(in);
            }
        }
    };
}
