/*
 * Shrinks an image file until its re-encoded size fits a byte limit, returning the path of a new
 * compressed file or the original path. compressImage checks the input and decodes once to learn
 * the format. compressToTarget then decodes with growing power-of-two sample sizes until the
 * encoded bytes fit. The result is written next to the source under a random name. Every failure
 * path returns the source path unchanged.
 */
package com.valdanor.pinduoduo.glide.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class ImageCompressUtil {
    private static final String TAG = "Image.CompressUtil";
    /**
     * Default quality for the two-argument overload; Bitmap.compress ignores quality for PNG
     * output.
     */
    private static final int QUALITY_VALUE = 80;
    private static final String UNDERLINE = "-";
    private static final String EMPTY_VALUE = "";
    private static final String L_BRACKETS = ".";

    public static String compressImage(String source, long maxLengthByte) {
        return compressImage(source, maxLengthByte, QUALITY_VALUE);
    }


    public static String compressImage(String source, long maxLengthByte, int quality) {
        // An empty path or a non-positive limit returns the input unchanged.
        if (TextUtils.isEmpty(source) || maxLengthByte <= 0) {
            Logger2.i(TAG, "input param error");
            return source;
        }
        File sourceFile = new File(source);
        long fileLength = sourceFile.length();
        Logger2.i(TAG, "fileLength: %d", fileLength);
        // File.length() is 0 for a missing file, so a missing file also returns the source.
        if (fileLength == 0 || fileLength <= maxLengthByte) {
            return source;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A full-size decode that only checks the file is readable and supplies hasAlpha for the
        // output format.
        Bitmap bitmap = BitmapFactory.decodeFile(source, options);
        if (bitmap == null) {
            return source;
        }
        Logger2.i(TAG, "byteCount: %d, width: %d, height: %d", bitmap.getByteCount(), bitmap.getWidth(), bitmap.getHeight());
        // Shares options with compressToTarget, which overwrites inSampleSize on it.
        ByteArrayOutputStream finalBAOS = compressToTarget(source, fileLength, maxLengthByte, options, quality);
        if (finalBAOS == null) {
            return source;
        }
        // Chooses the format from the full-size bitmap; compressToTarget picks its format from the
        // sampled bitmap the same way.
        Bitmap.CompressFormat format = getCompressFormat(bitmap);

        // 生成新的文件path
        String suffix = UUID.randomUUID().toString().replaceAll(UNDERLINE, EMPTY_VALUE);
        suffix += "_compress";
        String postfix = "jpg";
        if (format == Bitmap.CompressFormat.PNG) {
            postfix = "png";
        }
        // The new name keeps the path up to its last '.', then adds the suffix and extension. For
        // example, "/a/b.jpg" becomes "/a/b<uuid>_compress.jpg".
        String newSource = SafeIndexUtils.safeSubstringRange(source, 0, source.lastIndexOf(L_BRACKETS)) +
                suffix + L_BRACKETS + postfix;

        Logger2.i(TAG, "new path: %s", newSource);
        // A write error is logged and the source path is returned instead.
        writeBytesToFile(finalBAOS.toByteArray(), newSource);
        // writeBytesToFile deletes the file on a write error, so this existence check is what
        // detects the failure.
        if (!new File(newSource).exists()) {
            return source;
        }
        return newSource;
    }

    private static Bitmap.CompressFormat getCompressFormat(Bitmap bitmap) {
        return bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /**
     * Starts from the square root of the size ratio because sampling shrinks both dimensions. For
     * example, 8,000,000 bytes against a 1,000,000 limit gives sqrt(8)=2.83, truncated to 2, so
     * inSampleSize is 2. The loop then tries 4, then 8, until the encoded length is at most the
     * limit. It returns null when a decode fails.
     */
    private static ByteArrayOutputStream compressToTarget(String source, long fileLength, long maxLengthByte, BitmapFactory.Options options, int quality) {
        double value = fileLength * 1.0 / maxLengthByte;
        // A ratio below 4 truncates to 0 or 1, which roundUpToPowerOfTwo maps to 1, a full-size
        // first attempt.
        int inSampleSize = (int) Math.sqrt(value);
        options.inSampleSize = roundUpToPowerOfTwo(inSampleSize);
        Logger2.i(TAG, "init inSampleSize: %d", options.inSampleSize);
        Bitmap currentBitmap = BitmapFactory.decodeFile(source, options);
        if (currentBitmap == null) {
            return null;
        }
        Bitmap.CompressFormat format = getCompressFormat(currentBitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        currentBitmap.compress(format, quality, baos);
        byte[] baosBytes = baos.toByteArray();
        ByteArrayOutputStream finalBAOS = baos;
        int length = baosBytes.length;
        while (length > maxLengthByte) {
            // roundUpToPowerOfTwo(2^k + 1) is 2^(k+1), so each pass doubles the sample size, for
            // example 2 to 4 or 4 to 8.
            options.inSampleSize = roundUpToPowerOfTwo(options.inSampleSize + 1); // Halve the size so far
            currentBitmap = BitmapFactory.decodeFile(source, options);
            if (currentBitmap == null) {
                return null;
            }
            baos = new ByteArrayOutputStream();
            currentBitmap.compress(format, quality, baos);
            baosBytes = baos.toByteArray();
            finalBAOS = baos;
            length = baosBytes.length;
        }

        Logger2.i(TAG, "final inSampleSize: %d, final file length: %d", options.inSampleSize, length);
        return finalBAOS;
    }

    private static void writeBytesToFile(byte[] bytes, String filePath) {
        File file = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        } catch (Exception e) {
            Logger2.i(TAG, "write file error: %s ", e.toString());
            file.delete();
        }
    }

    /**
     * Returns the smallest power of two not below the input, for example 3 gives 4 and 5 gives 8;
     * inputs of 1 or less give 1.
     */
    private static int roundUpToPowerOfTwo(int inSampleSize) {
        if (inSampleSize <= 1) {
            return 1;
        }
        int sampleSize = 1;
        while (sampleSize < inSampleSize) {
            sampleSize = sampleSize * 2;
        }
        return sampleSize;
    }

}
