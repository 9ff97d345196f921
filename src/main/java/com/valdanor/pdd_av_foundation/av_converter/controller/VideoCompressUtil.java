/*
 * Helpers for the transcoder: one reads a text asset into a string, and others measure a file or a
 * directory tree. The size is returned either as readable text or as a megabyte value. Directory
 * sizes come from getFileSizes recursing down to getFileSize. Both public size methods catch any
 * failure, so the size stays 0. Formatting uses a '.' separator with two fraction digits, so the
 * text parses back as a double in any locale.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * 视频转码辅助工具类
 */

public class VideoCompressUtil {


    private static final String TAG = "VideoCompressUtil";
    public static final int SIZETYPE_B = 1;        // 获取文件大小单位为B的double值
    public static final int SIZETYPE_KB = 2;       // 获取文件大小单位为KB的double值
    public static final int SIZETYPE_MB = 3;       // 获取文件大小单位为MB的double值
    public static final int SIZETYPE_GB = 4;       // 获取文件大小单位为GB的double值

    /**
     * 获取asset指定文件下内容
     */
    public static String getStringFromAsset(Context context, String fileName) {
        // Returns null only for a missing context or an empty name. If opening or reading fails,
        // the text read so far is returned, possibly "".
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        InputStream is = null;
        BufferedReader bf = null;
        try {
            is = context.getAssets().open(fileName);
            bf = new BufferedReader(new InputStreamReader(is));

            String readLine;
            // Lines are appended without separators, so a multi-line asset comes back as one line.
            while ((readLine = bf.readLine()) != null) {
                result.append(readLine);
            }
        } catch (Exception e) {
            PLog.e(TAG, "getStringFromAsset exception " + e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                PLog.e(TAG, "getStringFromAsset close exception" + e);
            }
        }
        return result.toString();
    }

    /**
     * 取得文件大小
     */
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        // A missing file counts as 0 bytes instead of throwing.
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            size = f.length();
            fis.close();
        } else {
            PLog.e(TAG, "获取文件大小不存在!");
        }
        return size;
    }

    /**
     * 取得文件或文件夹大小
     */
    public static String getAutoFileOrFilesSize(String filePath) {
        File file = new File(filePath);
        long size = 0;
        try {
            // An exception in either branch leaves size at 0, which formats as "0B".
            if (file.isDirectory()) {
                size = getFileSizes(file);
            } else {
                size = getFileSize(file);
            }

        } catch (Exception e) {
            PLog.e(TAG, "获取文件大小失败!" + e);
        }
        return FormatFileSize(size);
    }

    /**
     * 自动转化文件大小，以MB为单位返回
     */
    public static String getMBFileSize(String filePath) {
        File file = new File(filePath);
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getFileSizes(file);
            } else {
                size = getFileSize(file);
            }

        } catch (Exception e) {
            PLog.e(TAG, "获取文件大小失败!" + e);
        }
        // The double is turned back into text, so 5,242,880 bytes gives "5.0" and not "5.00".
        return String.valueOf(FormatFileSize(size, SIZETYPE_MB));
    }

    /**
     * 取得文件夹大小
     */
    private static long getFileSizes(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        // listFiles gives null for an unreadable directory, so that subtree adds nothing.
        if (flist == null) {
            return 0;
        }
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSizes(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }


    /**
     * 转换文件大小
     */
    private static String FormatFileSize(long fileS) {
        // "#.00" always prints two fraction digits but drops a zero integer part, so 0.5 prints as
        // ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        String fileSizeString = "0B";
        // Each tier divides by the unit below its bound. For example, 1536 bytes is under
        // 1024*1024, so it becomes 1536/1024 = 1.5 and prints "1.50KB", while 500 bytes prints
        // "500.00B".
        if (fileS == 0) {
            fileSizeString = "0B";
        } else if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1024 * 1024) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1024 * 1024 * 1024) {
            fileSizeString = df.format((double) fileS / (1024 * 1024)) + "MB";
        } else {
            // 1024*1024*1024 is 1,073,741,824, which still fits in an int, so the divisor does not
            // overflow.
            fileSizeString = df.format((double) fileS / (1024 * 1024 * 1024)) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 转换文件大小,指定转换的类型
     */
    private static double FormatFileSize(long fileS, int sizeType) {
        DecimalFormat df = new DecimalFormat("#.00");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        double fileSizeLong = 0;
        // An unknown sizeType hits default and returns 0.
        switch (sizeType) {
            case SIZETYPE_B:
                fileSizeLong = SafeFormatUtils.safeParseDouble(df.format((double) fileS));
                break;
            case SIZETYPE_KB:
                fileSizeLong = SafeFormatUtils.safeParseDouble(df.format((double) fileS / 1024));
                break;
            case SIZETYPE_MB:
                // The quotient is rounded to two places through the formatter and parsed back, and
                // if parsing fails the raw quotient is kept. For example, 3,670,016 bytes gives
                // 3.5.
                double rawValue = (double) fileS / (1024 * 1024);
                try {
                    rawValue = Double.parseDouble(df.format(rawValue));
                } catch (Exception e) {
                }
                fileSizeLong = rawValue;
                break;
            case SIZETYPE_GB:
                fileSizeLong = SafeFormatUtils.safeParseDouble(df.format((double) fileS / (1024 * 1024 * 1024)));
                break;
            default:
                break;
        }
        return fileSizeLong;
    }

}
