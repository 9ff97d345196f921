/*
 * Static helpers for an image-loading pipeline, all stateless apart from one shared char buffer
 * that is locked while hex encoding. They cover URL rewriting and CDN thumbnail parsing, hex,
 * Base64 and MD5 encoding, bitmap byte sizing, main-thread assertions, and size limits taken from
 * the global memory size and free internal storage. Decoded bitmap dimensions flow from
 * createImageInfo or applyBitmapSize into a FrameTransformation, and copyMetaToRequest then copies
 * them onto an ImageLoadRecord. The Integer.MIN_VALUE pair that fitDimensionsToLimit returns is
 * accepted by isValidSize.
 */
package com.bumptech.glide.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.bumptech.glide.Glide2;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.bumptech.glide.load.resource.bitmap.FrameTransformation;
import com.valdanor.core.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public final class ImageUtils {
    private static final char[] HEX_DIGITS_LOWER;
    /**
     * Shared scratch buffer for toHexStringShared; it is reused by every caller, so it is written
     * only while its monitor is held.
     */
    private static final char[] tempBuffer64 = new char[64];
    private static final char[] tempBuffer40 = new char[40];

    static {
        HEX_DIGITS_LOWER = "0123456789abcdef".toCharArray();
    }

    public static String stripDecverPath(String url) {
        int decverPos;
        if ((url != null) && (url.contains("/decver/")) && (url.startsWith("http")))
        {
            decverPos = url.indexOf("/decver/");
            if (decverPos != -1) {

                String decverPathRegex = "";
                int decverEndPos = url.indexOf("/", decverPos + "/decver/".length());
                if (decverEndPos != -1) {
                    decverPathRegex = url.substring(decverPos, decverEndPos);
                    // replace removes every occurrence of the matched segment, not only the first
                    // one.
                    url = url.replace(decverPathRegex, "");
                } else {
                    decverPathRegex = url.substring(decverPos);
                    url = url.replace(decverPathRegex, "");
                }
            }

        }
        return url;
    }

    /**
     * Returns the N from a "thumbnail/Nx" pair in an imageMogr2 query, or -1 when the query is
     * missing, has another prefix, or holds no such pair.
     */
    public static int getCdnThumbnailSize(String rewriteUrl) {
        int targetSize = -1;
        try {
            String query = new URL(rewriteUrl).getQuery();
            if (TextUtils.isEmpty(query)) {
                return targetSize;
            }

            if(!query.startsWith("imageMogr2"))
            {
                return targetSize;
            }

            // The listed fragments are stripped first so they cannot shift the key/value pairing
            // that the split relies on.
            query = query.replace("/format/pdic/decver/4", "");
            query = query.replace("/format/webp", "");
            query = query.replace("9999%3E","");

            // Segments after the first alternate key, value. For example,
            // "imageMogr2/thumbnail/300x/format/webp" reduces to [imageMogr2, thumbnail, 300x] and
            // yields 300. If several pairs match, the last one wins.
            String[] segs = query.split("/");
            if (segs.length > 1) {
                for (int index = 1; index < segs.length; index += 2) {
                    String arg = segs[index];
                    String value = segs[index + 1];
                    if ("thumbnail".equals(arg) && value.endsWith("x")) {
                        targetSize = Integer.parseInt(value.substring(0, value.length() - 1));
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("Image.glide.util","getCdnThumbnailValue throw:%s, rewriteUrl:%s",e.toString(), rewriteUrl);
        }
        return targetSize;
    }

    /**
     * The result is built from the whole 64-char buffer, so a 32-byte input fills it exactly. The
     * lock keeps concurrent callers from interleaving writes into the shared buffer.
     */
    public static String toHexStringShared(byte[] data) {
        synchronized (tempBuffer64) {
            char[] chars = tempBuffer64;
            return encodeHex(data, chars);
        }
    }
    
    private static String encodeHex(byte[] data, char[] encodeBuffer)
    {
        for (int i = 0; i < data.length; ++i) {
            int v = data[i] & 0xFF;
            for (int pos = 0; pos < 2; ++pos) {
                // For pos 0 the shift is 4 and takes the high nibble; for pos 1 the shift is 0 and
                // takes the low nibble. Byte 0xA7 therefore gives "a7".
                encodeBuffer[i * 2 + pos] = HEX_DIGITS_LOWER[(v >>> (1 - pos) * 4 & 0x0F)];
            }
        }
        return new String(encodeBuffer);
    }

    /**
     * URL-safe alphabet ('-' and '_') with no line breaks. base64Decode uses the same flags, so
     * the two round-trip.
     */
    public static String base64Encode(byte[] data) {
        byte[] enc = Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP);
        return new String(enc, Charset.defaultCharset());
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * On KitKat and later this reports the allocation size, which can exceed the visible pixels
     * when a bitmap is reused. If that call throws a NullPointerException, the height × row-bytes
     * product is used instead.
     */
    public static int getBitmapSize(
        Bitmap bitmap) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                return bitmap.getAllocationByteCount();
            }
            catch (NullPointerException e) {
                // Do nothing.
            }
        }

        return bitmap.getHeight() * bitmap.getRowBytes();
    }

    /**
     * For example, 100×50 in RGB_565 is 100 × 50 × 2 = 10,000 bytes.
     */
    public static int getBitmapByteSize(int width, int height, Config config) {
        return width * height * getBytesPerPixel(config);
    }

    private static int getBytesPerPixel(Config config) {
        // A null config is sized as ARGB_8888. Any config not listed in the switch also falls to
        // the 4-byte default.
        if (config == null) {
            config = Config.ARGB_8888;
        }
        int bytesPerPixel;
        switch (config) {
        case ALPHA_8:
            bytesPerPixel = 1;
            break;
        case RGB_565:
        case ARGB_4444:
            bytesPerPixel = 2;
            break;
        case ARGB_8888:
        default:
            bytesPerPixel = 4;
        }

        return bytesPerPixel;
    }

    public static boolean isValidSize(int width, int height) {
        return isValidDimension(width) && isValidDimension(height);
    }

    /**
     * Integer.MIN_VALUE is accepted alongside positive values. Zero and other negatives are
     * rejected.
     */
    private static boolean isValidDimension(int dimension) {
        return dimension > 0 || dimension == Integer.MIN_VALUE;
    }

    public static void assertMainThread() {
        if (!isMainThread()) {
            Logger2.error("Image.glide.util","You must call this method on the main thread");
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    /**
     * Records flagged as prefetch skip the check. A null record is always checked, and its log
     * line shows loadId -1 and an empty url.
     */
    public static void assertMainThreadForRequest(ImageLoadRecord record) {
        boolean isRecordNull = record == null;
        boolean fromPrefetch = false;
        long loadId = -1L;
        String url = "";
        if(!isRecordNull)
        {
            fromPrefetch = record.fromPrefetch;
            loadId = record.loadId;
            url = record.rewriteUrl;
        }
        if(!isRecordNull && fromPrefetch){
            //do nothing
        }
        else
        {

            if (!isMainThread()) {
                Logger2.error("Image.glide.util","You must call this method on the main thread, loadId:"+loadId+", url:"+url);
                throw new IllegalArgumentException("You must call this method on the main thread");
            }
        }
    }

    /**
     * Lets callers make the main-thread requirement conditional. With checkMain false this never
     * throws.
     */
    public static void assertMainThreadIf(boolean checkMain) {

        if (checkMain && !isMainThread()) {
            Logger2.error("Image.glide.util","You must call this method on the main thread");
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    public static void assertBackgroundThread() {
        if (isMainThread()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isNotMainThread() {
        return !isMainThread();
    }

    public static <T> Queue<T> createQueue(int size) {
        return new ArrayDeque(size);
    }

    public static <T> List<T> copyToList(Collection<T> collection) {
        List copy = new ArrayList(collection.size());
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            T t = (T) iterator.next();
            copy.add(t);
        }

        return copy;
    }

    /**
     * Reads in 16 KiB chunks until end of stream. On an IOException it logs and returns the bytes
     * read so far. It does not close the stream; fileToHexString closes it in its finally block.
     */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
        byte[] data = new byte[16384];

        try {
            int e;
            while ((e = is.read(data)) != -1) {
                baos.write(data, 0, e);
            }

            baos.flush();
        } catch (IOException ioe) {
            Logger2.warn("Image.glide.util","Error reading data from stream", ioe);
        }

        return baos.toByteArray();
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so the output is always twice
     * the input length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS_LOWER[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS_LOWER[(v & 0x0F)];
        }
        return new String(hexChars);
    }

    /**
     * If the file cannot be opened, a fixed message string is returned instead of hex, so callers
     * cannot tell the two cases apart by type.
     */
    public static String fileToHexString(File file) throws IOException {
        FileInputStream fIn = null;
        try{
            fIn = new FileInputStream(file);
        }catch (Exception e){
            Logger2.error("Image.glide.util","fileToString occur e:"+e);
        }
        if (fIn != null) {
            try {
                byte[] bytes = ImageUtils.readStream(fIn);
                return ImageUtils.bytesToHex(bytes);
            } finally {
                fIn.close();
            }
        } else {
            return "fileToHexString file to InputStream failed";
        }
    }

    public static void applyBitmapSize(FrameTransformation imageInfo, Bitmap bitmap){
        if(bitmap != null){
            imageInfo.decodeWidth = (bitmap.getWidth());
            imageInfo.decodeHeight = (bitmap.getHeight());
        }
    }

    /**
     * A null imageInfo makes this a no-op, but imageLoadRecord must be non-null.
     */
    public static void copyMetaToRequest(FrameTransformation imageInfo, ImageLoadRecord imageLoadRecord){
        if(imageInfo == null){
            return;
        }
        imageLoadRecord.iFormat = (imageInfo.imageFormat);
        imageLoadRecord.fCount = (imageInfo.frameCount);
        imageLoadRecord.oWidth = (imageInfo.originWidth);
        imageLoadRecord.oHeight = (imageInfo.originHeight);
        imageLoadRecord.decodeWidth = (imageInfo.decodeWidth);
        imageLoadRecord.decodeHeight = (imageInfo.decodeHeight);
        imageLoadRecord.bConfig = (imageInfo.bitmapConfig);
        imageLoadRecord.sSize = (imageInfo.sourceSize);
    }

    /**
     * A negative override means no explicit size was requested, so the target takes the decoded
     * bitmap's size. Otherwise the target fields keep what the constructor set. With a null bitmap
     * no decode fields are filled.
     */
    public static FrameTransformation createImageInfo(long loadId, Bitmap bitmap, int overrideWidth, int overrideHeight, String rewriteUrl){
        FrameTransformation imageInfo = new FrameTransformation(loadId, overrideWidth, overrideHeight, rewriteUrl);
        if(bitmap != null){
            imageInfo.decodeWidth = (bitmap.getWidth());
            imageInfo.decodeHeight = (bitmap.getHeight());

            if(overrideWidth < 0)
            {
                imageInfo.targetWidth = (imageInfo.decodeWidth);
            }
            if(overrideHeight < 0)
            {
                imageInfo.targetHeight = (imageInfo.decodeHeight);
            }
        }

        return imageInfo;
    }

    /**
     * Same as createImageInfo, but it also records the source image dimensions, even when bitmap
     * is null.
     */
    public static FrameTransformation createImageInfoWithTarget(long loadId, Bitmap bitmap, int overrideWidth, int overrideHeight, int originWidth, int originHeight, String rewriteUrl){
        FrameTransformation imageInfo = new FrameTransformation(loadId, overrideWidth, overrideHeight, rewriteUrl);
        if(bitmap != null){
            imageInfo.decodeWidth = (bitmap.getWidth());
            imageInfo.decodeHeight = (bitmap.getHeight());

            if(overrideWidth < 0)
            {
                imageInfo.targetWidth = (imageInfo.decodeWidth);
            }

            if(overrideHeight < 0)
            {
                imageInfo.targetHeight = (imageInfo.decodeHeight);
            }
        }
        imageInfo.originWidth = originWidth;
        imageInfo.originHeight = originHeight;
        return imageInfo;
    }

    /**
     * Returns the digest as uppercase hex. If MD5 is unavailable it falls back to the decimal
     * values of every tenth byte joined together, which is not a hash and can be of any length.
     */
    public static String md5Hex(byte[] src){
        String s;
        try {
            MessageDigest algorithm = MessageDigest
                    .getInstance("MD5");
            algorithm.update(src);
            byte messageDigest[] = algorithm.digest();
            s = toUpperHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            Logger2.error("Image.glide.util","md5Digest occur e:"+e);
            int len = src.length;
            StringBuilder builder = new StringBuilder();
            for(int i=0; i<len; i+=10 )
            {
                builder.append(src[i]);
            }
            s = builder.toString();
        }
        return s;
    }

    /**
     * Turns array of bytes into string
     *
     * @param buf	Array of bytes to convert to hex string
     * @return	Generated hex string
     */
    private static String toUpperHex(byte[] buf)
    {
        char[] hexChars = {
                '0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
        };
        char[] chars = new char[buf.length * 2];
        int index = 0;
        for (byte b : buf)
        {
            // The mask after the unsigned shift removes the sign-extended bits of negative bytes;
            // for example, (byte)0xF3 gives 'F' then '3'.
            chars[index++] = hexChars[(b >>> 4 ) & 0x0f];
            chars[index++] = hexChars[b & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Uses one tenth of free internal storage when it lies above 10 MiB and at most 1000 MiB. For
     * example, 500 MiB free gives a 50 MiB cache. Outside that range, defaultSize is returned.
     */
    public static long computeDiskCacheSize(long defaultSize) {
        long cacheSize = defaultSize;
        long[] storage = getInternalStorageStats();
        long internalAvailableSize = storage[1];
        Logger2.info("Image.glide.util","currentAvailableSize:"+internalAvailableSize);
        final long eighthOfMB = 10*1024*1024L;
        final long maxDiskCacheLimit = 1000 * 1024 * 1024;
        if(internalAvailableSize > maxDiskCacheLimit || internalAvailableSize <= eighthOfMB)
        {
            cacheSize = defaultSize;
        }
        else
        {
            cacheSize = internalAvailableSize/10;
        }
        return cacheSize;
    }

    /**
     * 获取手机内部存储空间,返回[0]为总空间，[1]为可用空间.
     *
     * @return A long[] size is 2.
     */
    public static long[] getInternalStorageStats() {
        long[] result = new long[2];
        try {
            File file = Environment.getDataDirectory();
            StatFs statFs = new StatFs(file.getPath());
            long blockSize = 0;
            long blockCount = 0;
            long availableCount = 0;
            // API 18 and later offer long getters; the older int getters are used below that
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
                blockCount = statFs.getBlockCountLong();
                availableCount = statFs.getAvailableBlocksLong();
            } else {
                blockSize = statFs.getBlockSize();
                blockCount = statFs.getBlockCount();
                availableCount = statFs.getAvailableBlocks();
            }

            result[0] = blockSize * blockCount;// 总大小
            result[1] = blockSize * availableCount;// 可用大小
        } catch (Throwable e) {
            Logger2.error("Image.glide.util","getInternalDiskMemorySize throwable:" + e);
        }
        return result;
    }

    /**
     * Halves both sides together until the pixel count fits the memory size. With a limit of
     * 1,000,000, 4000×3000 becomes 2000×1500 (3M), then 1000×750 (750k), which is returned. If
     * either side reaches 0, both become Integer.MIN_VALUE.
     */
    public static Pair<Integer, Integer> fitDimensionsToLimit(int targetWidth, int targetHeight) {
        Pair<Integer,Integer> pair = new Pair<>(targetWidth, targetHeight);
        long memoryCacheSize = Glide2.getInstance().getMemorySize();
        if(((long)targetWidth)*targetHeight <= memoryCacheSize){
            return pair;
        }
        else {
            do {
                targetWidth /= 2;
                targetHeight /= 2;
            } while (targetWidth > 0 && targetHeight > 0 && ((long) targetWidth) * targetHeight > memoryCacheSize);
            if(targetWidth <= 0 || targetHeight <= 0){
                targetWidth = Integer.MIN_VALUE;
                targetHeight = Integer.MIN_VALUE;
            }
            return new Pair<>(targetWidth, targetHeight);
        }
    }

    /**
     * Returns a power-of-two sample factor whose halved dimensions fit the memory size. RGB_565
     * doubles the allowance. With a limit of 2,000,000, a 4000×3000 image gives 4 for ARGB_8888
     * (750k pixels) but 2 for RGB_565 (3M pixels against 4M). Non-positive dimensions return 1.
     */
    public static int calculateSampleSize(long loadId, int originWidth, int originHeight, Config config){
        int result = 1;

        int memoryCacheSize = Glide2.getInstance().getMemorySize();
        if(Config.RGB_565 == config)
        {
            memoryCacheSize *= 2;
        }

        if(originWidth <=0 || originHeight <= 0)
        {
            Logger2.warn("Image.glide.util","getSafetySampleRatio loadId:"+loadId+", originWidth:"+originWidth +", originHeight:"+originHeight);
            return result;
        }

        if(((long)originWidth)*originHeight <= memoryCacheSize){
            return result;
        }
        else{
            do{
                result *= 2;
                originWidth /= 2;
                originHeight /= 2;
            }while (((long)originWidth)*originHeight > memoryCacheSize);

            return result;
        }
    }
    public static long getRequestLoadId(ImageLoadRecord record)
    {
        return record != null ? record.loadId : -1l;
    }

    public static String getRequestUrl(ImageLoadRecord record)
    {
        return record != null ? record.rewriteUrl : "";
    }

    public static String extractHost(String imageUrl)
    {
        try{
            int startIdx = imageUrl.indexOf("//") + ("//".length());
            int endIdx = imageUrl.indexOf("/", startIdx);
            if(endIdx == -1)
            {
                return imageUrl.substring(startIdx);
            }
            else
            {
                return imageUrl.substring(startIdx, endIdx);
            }
        }catch(Exception e){
            return "";
        }
    }
}
