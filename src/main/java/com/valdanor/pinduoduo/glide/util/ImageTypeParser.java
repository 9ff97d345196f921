/*
 * Detects an image format from the first bytes of a stream, reading them in 16-bit steps and
 * stopping at the first matching signature. The order is JPEG from 2 bytes, then PNG, PDIC, RIFF
 * and GIF from 4 bytes, then HEIC from 12 bytes. An unmatched header is logged and reported
 * through ImageReportManager before UNKNOWN is returned. The stream is consumed, so callers that
 * reuse it must mark and reset it around detectType.
 */
package com.valdanor.pinduoduo.glide.util;

import com.bumptech.glide.util.StreamReader;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.monitor.ImageReportManager;
import com.valdanor.pinduoduo.glide.monitor.ReportUtil;
import com.valdanor.core.log.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImageTypeParser {
    /**
     * HEIC brand values compared against bytes 8 to 11 once the box type matches.
     */
    private static final Set<Integer> heicBrands = new HashSet<Integer>(){
        {
            add(0x68656963);
            add(0x6d696631);
            add(0x6d736631);
            add(0x68657678);
            add(0x68657663);
            add(0x68656978);
        }
    };
    private final StreamReader streamReader;
    public ImageTypeParser(InputStream is) {
        streamReader = new StreamReader(is);
    }
    /**
     * Reads at most 26 bytes, on the PNG path, and otherwise at most 12.
     */
    public ImageType detectType() throws IOException {
        int first2Bytes;
        first2Bytes = streamReader.getUInt16();
        final int JPEG_SOI = 0xFFD8;
        if (first2Bytes == JPEG_SOI) {
            return ImageType.JPEG;
        }

        final int SIZE_OF_MAGIC_NUMBERS = 6;
        // 1. PNG 是以固定值作为 Header，
        // 89 50 4E 47 0D 0A 1A 0A。
        // index 0-1是0x89 50，index 2-3是0x4E 47，index 4-5是0x0D 0A
        int first4Bytes = (first2Bytes & 0xFFFF) << 16 & 0xffff0000 | streamReader.getUInt16() & 0xFFFF;
        if (first4Bytes == 0x89504E47) {
            // 2. 跳过21字节，读取index 25（IHDR中的颜色类型）
            // 3. 如果大于等于3则为PNG_A, 否则为PNG
            streamReader.skip(SIZE_OF_MAGIC_NUMBERS + 15L);
            return streamReader.getByte() >= 3 ? ImageType.PNG_A : ImageType.PNG;
        }

        // 6. 判断是否为pdic
        if(first4Bytes == 0x70646963) {
            return ImageType.PDIC;
        }

        // 7. “RIFF”头视为静态WEBP
        if (first4Bytes == 0x52494646) {
            return ImageType.WEBP_STATIC;
        } else {
            // 8. 前3个字节为“GIF”则为GIF
            if ((first4Bytes & 0xFFFFFF00) >> 8 == 0x474946) {
                return ImageType.GIF;
            }
        }
        // 8. heic index4-7为“ftyp”
        int brands1 = (streamReader.getUInt16() << 16) & 0xffff0000 | streamReader.getUInt16() & 0xFFFF;
        // 9. brands位置：index8-11，“heic”“mif1”“msf1”“hevx”“hevc”“heix”
        int brands2 = (streamReader.getUInt16() << 16) & 0xffff0000 | streamReader.getUInt16() & 0xFFFF;
        if (brands1 == 0x66747970 && heicBrands.contains(new Integer(brands2))) {
            return ImageType.HEIC;
        }

        String first12Bytes = null;
        try {
            // 打印HEX
            first12Bytes = String.format("%08x%08x%08x", first4Bytes, brands1, brands2);
        } catch (Exception ex) {
            Logger2.e("Image.TypeParserUtil", "String.format occur e:" + ex + ", " + first4Bytes + ", " + brands1 + ", " + brands2);
            // Falls back to an empty header string so logging and the report still happen.
            first12Bytes = "";
        }
        Logger2.i("Image.TypeParserUtil", "unknown image type, first12Bytes:" + first12Bytes);

        // monitor unknown image
        Map<String, String> extras = new HashMap<>(2);
        SafeCollections.put(extras, "imageHeader", first12Bytes);
        // The extras carry the 24-hex-digit header from the three %08x fields under "imageHeader",
        // sent with the secondary report id.
        ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -4, extras);

        return ImageType.UNKNOWN;
    }
}
