/*
 * Converts static WebP, HEIC and PDIC files into JPEG or PNG copies in the image cache directory.
 * The public overloads open the file and pass its stream to transformStream. transformStream
 * detects the type with ImageTypeParser, rewinds, decodes with BitmapFactory or the PDIC decoder,
 * and saves through saveBitmapToFile. Every result is a Pair: true with the new file's path, or
 * false with the original path when the type needs no conversion or any step fails.
 */
package com.valdanor.pinduoduo.glide.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.glide.pdic.PdicInitializer;
import com.bumptech.glide.util.ImageUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.pdic.PdicBitmapDecoder;
import com.valdanor.pinduoduo.glide.pdic.PdicDecoderApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Image Type Transform Util
 */
public class ImageTypeTransformUtil {
    /**
     * An empty path, or one that SafeCollections.isExistingFile rejects, returns false with the
     * path as given.
     */
    public static Pair<Boolean, String> transformType(String originPath) {
        if (TextUtils.isEmpty(originPath)) {
            return new Pair<>(false, originPath);
        }
        File sourceFile = new File(originPath);
        if (SafeCollections.isExistingFile(sourceFile)) {
            return transformType(sourceFile);
        }
        return new Pair<>(false, originPath);
    }

    public static Pair<Boolean, String> transformType(File sourceFile) {
        if (sourceFile == null) {
            // A null file has no path to return, so the fallback path is the empty string.
            return new Pair<>(false, "");
        }
        // try-with-resources closes the input once transformStream returns; an IOException there,
        // such as a missing file, yields false with the absolute path.
        try (FileInputStream fis = new FileInputStream(sourceFile)) {
            return transformStream(fis, sourceFile.getAbsolutePath());
        } catch (IOException ex) {
            Logger2.e("Image.TypeTransformUtil", "transformType occur e:" + ex +
                    ", sourceFile:" + sourceFile.getAbsolutePath());
            return new Pair<>(false, sourceFile.getAbsolutePath());
        }
    }

    /**
     * check WEBP Static & HEIC bitmap & create bitmap from Pdic
     */
    private static Pair<Boolean, String> transformStream(InputStream is, String sourceFilePath) {
        if (is == null) {
            return new Pair<>(false, sourceFilePath);
        }
        // The buffered wrapper supports mark and reset, so detectImageType can rewind before the
        // full decode.
        BufferedInputStream bis = new BufferedInputStream(is);

        ImageType imageType = detectImageType(bis);
        // Static WebP and HEIC are decoded by BitmapFactory and saved at quality 70; other
        // non-PDIC types return false.
        if (imageType == ImageType.WEBP_STATIC || imageType == ImageType.HEIC) {
            //Trans to JPG or PNG
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap resultBitmap = BitmapFactory.decodeStream(bis, null, options);
            if (resultBitmap != null) {
                return saveBitmapToFile(resultBitmap, 70, sourceFilePath);
            } else {
                Logger2.i("Image.TypeTransformUtil", "bitmap is null, imageType:%s, sourceFilePath:%s",
                        imageType.name(), sourceFilePath);
            }
        } else if (imageType == ImageType.PDIC) {
            try {
                byte[] byteArray;
                // Reads the whole stream, from its start after the reset, into memory for the
                // native decoder.
                byteArray = ImageUtils.readStream(bis);
                // Null until PdicInitializer has loaded the library; decodeToBitmap then logs and
                // returns null.
                PdicDecoderApi pdicDecoder = PdicInitializer.getDecoder();
                Bitmap bitmap = PdicBitmapDecoder.decodeToBitmap(pdicDecoder, byteArray);
                if (bitmap != null) {
                    // PDIC output is saved at quality 100.
                    return saveBitmapToFile(bitmap, 100, sourceFilePath);
                } else {
                    Logger2.i("Image.TypeTransformUtil", "pdicDecoderBitmap is null, sourceFilePath:%s", sourceFilePath);
                }
            } catch (Exception e) {
                Logger2.i("Image.TypeTransformUtil", "pdicDecoderBitmap occur e, sourceFilePath:%s, e:%s", sourceFilePath, e.toString());
            }
        }
        return new Pair<>(false, sourceFilePath);
    }

    /**
     * Bitmaps with alpha become PNG and the rest JPEG. The file goes into
     * ImageBusiness.getCacheDir() under a random 32-character name plus the extension. Any
     * exception while writing returns false with the source path.
     */
    private static Pair<Boolean, String> saveBitmapToFile(Bitmap bitmap, int quality, String sourceFilePath) {
        Bitmap.CompressFormat format;
        String postfix;
        if (bitmap.hasAlpha()) {
            format = Bitmap.CompressFormat.PNG;
            postfix = ".png";
        } else {
            format = Bitmap.CompressFormat.JPEG;
            postfix = ".jpg";
        }
        try {
            File file = new File(ImageBusiness.getCacheDir(), generateFileName() + postfix);
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bitmap.compress(format, quality, bos);
            }
            return new Pair<>(true, file.getAbsolutePath());
        } catch (Exception e) {
            Logger2.e("Image.TypeTransformUtil", "saveBitmapToFile occur e:" + e);
        }
        return new Pair<>(false, sourceFilePath);
    }

    private static ImageType detectImageType(InputStream inputStream) {
        ImageType imageType = ImageType.UNKNOWN;
        // The 1024-byte mark limit covers the at most 26 header bytes the parser reads, so reset
        // stays valid.
        inputStream.mark(1024);
        try {
            ImageTypeParser imageTypeParser = new ImageTypeParser(inputStream);
            imageType = imageTypeParser.detectType();
        } catch (IOException ex) {
            Logger2.e("Image.TypeTransformUtil", "getImageType occur e:" + ex);
        } finally {
            try {
                // Rewinds in finally so the next reader starts at byte 0 even after a parse error.
                inputStream.reset();
            } catch (IOException ex) {
                Logger2.e("Image.TypeTransformUtil", "getImageType occur e:" + ex);
            }
        }
        return imageType;
    }

    private static String generateFileName() {
        // A UUID without its dashes is 32 hex characters, giving unique cache file names.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
