/*
 * Decodes an image file, downsizes it to a configured edge limit, corrects EXIF rotation and
 * compresses it into bytes. When the result exceeds the configured byte cap, it retries once at a
 * smaller resolution and lower quality. compress drives the flow and calls decodeScaledBitmap once
 * or twice; each decode overwrites the original-size fields and hands its bitmap to rotateBitmap.
 * Errors are recorded in instance fields through setError rather than thrown, so callers check
 * isFailed and getErrorMessage after compress.
 */
package com.valdanor.foundation.uikit.utils.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.BitmapScaleUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

public class ImageCompressProcessor {

    private static final String TAG = "ImageCompressProcessor";

    /**
     * Set only by setError and never cleared, so a reused instance keeps reporting failure after
     * any earlier error.
     */
    private boolean failed = false;
    private String errorMessage;
    private Context context;
    private ImageCompressConfig config;
    private byte[] compressedData;

    private SampleSizeCalculator sampleSizeCalculator;

    /**
     * Overwritten by every decodeScaledBitmap call; after a second pass they still hold the file's
     * dimensions, since both decodes read the same file.
     */
    private int originalWidth;
    private int originalHeight;
    private long originalFileLength;

    private int resultWidth;
    private int resultHeight;

    /**
     * Records that a second pass ran, under enter_compress_twice.
     */
    private HashMap<String, String> extraParams = new HashMap<>();


    public ImageCompressProcessor(Context context, ImageCompressConfig config) {

        this.context = context;
        this.config = config;
        this.sampleSizeCalculator = new DefaultSampleSizeCalculator();
    }

    /**
     * Returns an empty array, never null, for an empty path and for every failure.
     */
    public byte[] compress(String path) {
        if (TextUtils.isEmpty(path)) return new byte[]{};

        originalFileLength = getFileLength(path);

        Bitmap bitmap = decodeScaledBitmap(path, config.getLimitResolution());
        if (bitmap == null) {
            setError("Scale Image Error");
            return new byte[]{};
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long limitLength = config.getLimitFileLength();
        bitmap.compress(config.getCompressFormat(), config.getCompressQuality(), baos);
        // Second pass: the first bitmap is recycled and the file is decoded again from disk at the
        // sub resolution, then compressed at the sub quality into the reset stream.
        if (baos.toByteArray().length > (limitLength) && !config.isAllowSizeOver()) {
            PLog.i(TAG, "Enter Sub Compress current length is " + baos.toByteArray().length + " limit length " + limitLength);
            baos.reset();
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();

            bitmap = decodeScaledBitmap(path, config.getSubLimitResolution());
            if (bitmap == null) {
                String str = "Second stage Scale Image Error";
                setError(str);
                PLog.e(TAG, str);
                return new byte[]{};
            }
            bitmap.compress(config.getCompressFormat(), config.getSubCompressQuality(), baos);
            SafeCollections.put(extraParams, "enter_compress_twice", "true");
        }
        PLog.i(TAG, " current length is " + baos.toByteArray().length + " limit length " + limitLength);
        // With forceCompress or allowSizeOver set, an oversized result is kept; otherwise the call
        // fails. Example: with the class defaults, a 400000-byte second pass exceeds 307200 and
        // returns an empty array.
        if (!config.isForceCompress() && (baos.toByteArray().length > (limitLength) && !config.isAllowSizeOver()))
        {
            setError("Image Too large");
            return new byte[]{};
        }

        compressedData = baos.toByteArray();

        // Size is read after rotation, so a 90 or 270 degree image reports swapped width and
        // height.
        resultWidth = bitmap.getWidth();
        resultHeight = bitmap.getHeight();
        PLog.d(TAG, "The After Width " + resultWidth + " After Height " + resultHeight);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        if (compressedData == null) {
            setError("Compress Image Error");
            return new byte[]{};
        }

        return compressedData;
    }

    private long getFileLength(String filePath) {
        File file = new File(filePath);
        return SafeCollections.exists(file) && file.isFile() ? file.length() : 0;
    }

    public Bitmap decodeScaledBitmap(String imagePath, int limit) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode fills outWidth and outHeight without allocating pixels; the flag
        // is reset so the later decodes load the image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int width = options.outWidth;
        int height = options.outHeight;
        originalWidth = width;
        originalHeight = height;

        Bitmap bitmap = null;
        PLog.i(TAG, "The original width = " + width + "; the original height = " + height);
        // Both sides strictly below the limit means no downscaling; a side equal to the limit
        // takes the scaling path.
        if (width < limit && height < limit) {
            bitmap = BitmapFactory.decodeFile(imagePath);
            if (config.isMatchLimitResolution()) {
                bitmap = scaleBitmap(bitmap, limit, true);
            }
        } else {
            int samplePolicy = config.getSamplePolicy();
            // With the default BILINEAR policy the sample size is left unset, and the full-size
            // image is decoded.
            if (samplePolicy == ImageCompressConfig.SAMPLE_POLICY_NEAR || samplePolicy == ImageCompressConfig.SAMPLE_POLICY_BOTH) {
                options.inSampleSize = sampleSizeCalculator.calculateSampleSize(width, height, limit);
            }
            PLog.i(TAG, "The ratio of scaling the image is: " + options.inSampleSize);
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            if ((samplePolicy == ImageCompressConfig.SAMPLE_POLICY_BILINEAR || samplePolicy == ImageCompressConfig.SAMPLE_POLICY_BOTH) && bitmap != null) {
                int imgWidth = bitmap.getWidth();
                int imgHeight = bitmap.getHeight();
                if (imgWidth > limit || imgHeight > limit) {
                    // Example: a 4000x3000 image with limit 1920 gives ratio 0.48 and a 1920x1440
                    // result; under BOTH it is first sampled to 2000x1500, giving ratio 0.96 and
                    // the same size.
                    float maxLength = imgWidth >= imgHeight ? imgWidth : imgHeight;
                    float targetRatio = (float) limit / maxLength;
                    Matrix matrix = new Matrix();
                    matrix.postScale(targetRatio, targetRatio);
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, true);
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }
        }
        // Rotation runs after scaling, so the limits apply to the stored orientation and the
        // rotated bitmap's sides stay within them.
        return rotateBitmap(bitmap, imagePath);
    }

    @Deprecated
    private Bitmap scaleBitmap(Bitmap bitmap, int limit, boolean shouldRecycle) {
        Bitmap ret = BitmapScaleUtil.scale(bitmap, limit);
        if (shouldRecycle) {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        return ret;
    }

    /**
     * Returns the input unchanged when it is null or the EXIF rotation is 0; otherwise the
     * original is recycled only after a new bitmap exists.
     */
    protected Bitmap rotateBitmap(Bitmap origin, String imagePath) {
        if (origin == null) {
            return origin;
        }
        PLog.i(TAG, "Rotate the image if necessary");
        int rotate = getRotation(imagePath);
        PLog.i(TAG, "The rotation of the image is " + rotate);
        if (rotate != 0) {
            Matrix m = new Matrix();
            m.preRotate(rotate);
            Bitmap newBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), m, true);
            if (newBitmap != null) {
                if (origin != null && !origin.isRecycled()) {
                    origin.recycle();
                }
                origin = newBitmap;
            }
        }
        return origin;
    }

    /**
     * Maps only the three pure rotations to degrees; other orientation values, and any failure to
     * read EXIF, give 0.
     */
    public static int getRotation(String imagePath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLog.w(TAG, "getImageFileRotation error " + e);
        }
        return rotation;
    }

    /**
     * Logs the message and marks the instance failed; a later call overwrites the message.
     */
    private void setError(String errorMsg) {
        failed = true;
        this.errorMessage = errorMsg;
        PLog.e(TAG, errorMsg);
    }

    public boolean isFailed() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
