/*
 * Describes the device's preferred HEVC decoder. getBestHEVCCodecInfo scans MediaCodecList for
 * decoders that list "video/hevc", wraps each one with TronMediaCodecInfo.setupCandidate, and
 * keeps the one with the highest rank. It returns null if that rank is below 600. The constructor
 * groups the codec's profile/level pairs into one entry per run of equal profiles, keeping the
 * highest level in each run. For each entry it then calls the hidden VideoCapabilities.create
 * through reflection to read the width, height, bitrate and frame-rate ranges for that profile
 * alone. The drop-rate, image-distance, error and URL fields are not filled by the constructor.
 * toString renders every field.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.content.ContentValues;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaCodecInfo;
import com.valdanor.pinduoduo.aop_defensor.SafeFormat;
import com.valdanor.pinduoduo.aop_defensor.SafeUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ACodecInfo implements Serializable {

    public String codec_name;
    public boolean is_support_h265;
    public int profile;
    public int level;

    /**
     * Filled by the constructor with one entry per run of equal profiles, in the order the codec
     * reports them.
     */
    public List<CodecProfileLevel> profilelevels = new LinkedList<>();

    /**
     * The constructor never sets these top-level ranges; only the per-profile entries get ranges.
     * appendRange prints nothing for them while they are null.
     */
    public int[] height_range;
    public int[] width_range;
    public int[] framerate_range;
    public int[] bitrate_range;
    public float drop_frame_rate;
    public int img_dist;
    public int error_code;
    public String play_url;
    /**
     * Read from Build once, when the object is created.
     */
    public String brand = Build.BRAND;
    public String model = Build.MODEL;

    public  ACodecInfo() {

    }

    /**
     * Below Lollipop the object stays empty and is_support_h265 stays false. From Lollipop on, the
     * flag is set to true before the capabilities are even read.
     */
    public ACodecInfo(TronMediaCodecInfo candidate) {
        MediaCodecInfo mci = null;
        MediaCodecInfo.CodecCapabilities caps = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            is_support_h265 = true;
            codec_name = candidate.mCodecInfo.getName();
            mci = candidate.mCodecInfo;
            caps = mci.getCapabilitiesForType(candidate.mMimeType);

            // Returns with the codec name set but no profile entries.
            if (caps == null)
                return;

            // prevProfile and p track the last entry added. Only neighbouring duplicates are
            // merged: (1,4),(1,16),(2,8) becomes [(1,16),(2,8)], but (1,4),(2,8),(1,16) stays as
            // three entries.
            int prevProfile = -1;
            int p = -1;
            for (int i = 0; i < caps.profileLevels.length; i++) {
                 if(prevProfile != caps.profileLevels[i].profile) {
                     prevProfile = caps.profileLevels[i].profile;
                     p += 1;
                     profilelevels.add(new CodecProfileLevel(caps.profileLevels[i].profile,
                             caps.profileLevels[i].level));
                 } else {
                     SafeUtil.get(profilelevels, p).level = Math.max(SafeUtil.get(profilelevels, p).level,
                             caps.profileLevels[i].level);
                 }
            }

            for(int i = 0; i < SafeUtil.size(profilelevels); i++) {
                MediaCodecInfo.CodecProfileLevel codecProfileLevel = new MediaCodecInfo.CodecProfileLevel();
                codecProfileLevel.profile = SafeUtil.get(profilelevels, i).profile;
                codecProfileLevel.level = SafeUtil.get(profilelevels, i).level;
                // Narrows caps to a single profile/level so that create computes ranges for that
                // profile alone. This changes the caps object itself, which keeps only the last
                // entry once the loop ends.
                caps.profileLevels = new MediaCodecInfo.CodecProfileLevel[]{codecProfileLevel};

                try {
                    // create is looked up by name and invoked with a null receiver, as a static
                    // method. Its MediaFormat comes from the private mCapabilitiesInfo field. If
                    // that lookup fails, a null format is passed in.
                    Class<?> clazz = Class.forName("android.media.MediaCodecInfo$VideoCapabilities");
                    Method createMethod = clazz.getMethod("create", MediaFormat.class,
                            MediaCodecInfo.CodecCapabilities.class);
                    createMethod.setAccessible(true); //允许访问private、protected，不受安全检查
                    MediaCodecInfo.VideoCapabilities videoCapabilities =
                            (MediaCodecInfo.VideoCapabilities) createMethod.invoke(null,
                                    getFieldValueByFieldName("mCapabilitiesInfo", caps),
                                    caps);
                    // An entry whose reflection call fails or returns null keeps null ranges. Its
                    // toString then falls back to the default Object form.
                    if (videoCapabilities != null) {
                        profilelevels.get(i).width_range = new int[]{videoCapabilities.getSupportedWidths().getLower(),
                                videoCapabilities.getSupportedWidths().getUpper()};
                        profilelevels.get(i).height_range = new int[]{videoCapabilities.getSupportedHeights().getLower(),
                                videoCapabilities.getSupportedHeights().getUpper()};
                        profilelevels.get(i).bitrate_range = new int[]{videoCapabilities.getBitrateRange().getLower(),
                                videoCapabilities.getBitrateRange().getUpper()};

                        profilelevels.get(i).framerate_range = new int[]{videoCapabilities.getSupportedFrameRates().getLower().intValue(),
                                videoCapabilities.getSupportedFrameRates().getUpper().intValue()};

                    }
                } catch (Exception e) {
                    // A failure affects only the current profile entry; the loop continues with
                    // the next one.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a private field declared directly on the object's class and casts it to MediaFormat.
     * On any failure, such as a missing field or a different type, it logs the error and returns
     * null.
     */
    private  MediaFormat getFieldValueByFieldName(String fieldName, Object object) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (MediaFormat) field.get(object);
        } catch (Exception e) {
            PlayerLogger.w(ContentValues.TAG, "",
                    "getFieldValueByFieldName exception: "
                            + Log.getStackTraceString(e));
            return null;
        }
    }

    public String getCodec_name() {
        return codec_name;
    }

    public void setCodec_name(String codec_name) {
        this.codec_name = codec_name;
    }

    public boolean isIs_support_h265() {
        return is_support_h265;
    }

    public void setIs_support_h265(boolean is_support_h265) {
        this.is_support_h265 = is_support_h265;
    }

    public List<CodecProfileLevel> getProfilelevels() {
        return profilelevels;
    }

    /**
     * One profile with its highest merged level, plus the ranges the constructor read for that
     * profile.
     */
    public static class CodecProfileLevel implements Serializable{
        public int profile;
        public int level;
        public int[] height_range;
        public int[] width_range;
        public int[] framerate_range;
        public int[] bitrate_range;
        public  CodecProfileLevel(int profile, int level) {
            this.profile = profile;
            this.level = level;
        }

        /**
         * If any range array is null, the index access throws; the catch logs this and falls back
         * to Object.toString.
         */
        @Override
        public String toString() {
            try {
                return String.format("\n"
                                + "CodecProfileLevel: { \n"
                                + "profile: %d\n"
                                + " level: %d\n"
                                + " height_range: %d-%d\n"
                                + " width_range: %d-%d\n"
                                + " frame_rate: %d-%d\n"
                                + "  bitrate_range: %d-%d\n"
                                + " }\n",
                        profile, level, height_range[0], height_range[1], width_range[0],
                        width_range[1], framerate_range[0], framerate_range[1], bitrate_range[0], bitrate_range[1]);
            } catch (Throwable t) {
                PlayerLogger.w(ContentValues.TAG, "CodecProfileLevel.toString"
                        + Log.getStackTraceString(t));
                return super.toString();
            }
        }
    }

    public static ACodecInfo getBestHEVCCodecInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<TronMediaCodecInfo> candidateList = new ArrayList<>();
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                PlayerLogger.d(ContentValues.TAG, "",
                        SafeFormat.format(Locale.US, "  found codec: %s", mediaCodecInfo.getName()));

                // Encoders are skipped. Every MIME type a decoder supports is checked, and each
                // "video/hevc" listing that setupCandidate accepts adds one candidate.
                if (mediaCodecInfo.isEncoder())
                    continue;

                String[] types = mediaCodecInfo.getSupportedTypes();
                if (types == null)
                    continue;

                for (String type : types) {
                    if (TextUtils.isEmpty(type))
                        continue;

                    PlayerLogger.d(ContentValues.TAG,
                            SafeFormat.format(Locale.US, "    mime: %s", type));

                    if (SafeUtil.stringEquals(type, "video/hevc")) {
                        TronMediaCodecInfo candidate = TronMediaCodecInfo.setupCandidate(mediaCodecInfo, "video/hevc");
                        if (candidate != null) {
                            candidateList.add(candidate);

                            PlayerLogger.i(ContentValues.TAG,
                                    SafeFormat.format(Locale.US, "candidate codec: %s rank=%d",
                                            mediaCodecInfo.getName(), candidate.mRank));
                            candidate.dumpProfileLevels("video/hevc");
                        }
                    }
                }
            }
            if (candidateList.isEmpty()) {
                return null;
            }
            // Only a strictly higher rank replaces the current best, so ties keep the earlier
            // codec: ranks 600, 700, 700 select the first 700.
            TronMediaCodecInfo bestCandidate = SafeUtil.get(candidateList, 0);
            Iterator iterator = SafeUtil.iterator(candidateList);

            while (iterator.hasNext()) {
                TronMediaCodecInfo candidate = (TronMediaCodecInfo) iterator.next();
                if (candidate.mRank > bestCandidate.mRank) {
                    bestCandidate = candidate;
                }
            }

            // Even the best candidate is rejected when its rank is below 600, so a device with
            // only low-ranked HEVC decoders gets null.
            if (bestCandidate.mRank < 600) {
                PlayerLogger.w(ContentValues.TAG, SafeFormat.format(Locale.US,
                        "unaccetable codec: %s",
                        bestCandidate.mCodecInfo.getName()));
                return null;
            }

            PlayerLogger.i(ContentValues.TAG,
                    SafeFormat.format(Locale.US, "selected codec: %s rank=%d",
                            bestCandidate.mCodecInfo.getName(), bestCandidate.mRank));

            return new ACodecInfo(bestCandidate);
        }

        // Before Lollipop no scan happens and the result is always null.
        return null;
    }

    @Override
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("codecName: ").append(codec_name).append("\n")
                .append("isSupportH265: ").append(is_support_h265).append("\n")
                .append("profile: ").append(profile).append("\n")
                .append("level: ").append(level).append("\n")
                .append("height_range: ");
        appendRange(stringBuilder, height_range);

        stringBuilder.append("\n")
                .append("width_range: ");
        appendRange(stringBuilder, width_range);

        stringBuilder.append("\n")
                .append("framerate_range: ");
        appendRange(stringBuilder, framerate_range);

        stringBuilder.append("\n").append("bitrate_range: ");
        appendRange(stringBuilder, bitrate_range);
        stringBuilder.append("\n").append("dropFrameRate: ").append(drop_frame_rate).append("\n")
                .append("imgDist: ").append(img_dist).append("\n")
                .append("errorCode: ").append(error_code);

        // Each profile entry appends its own multi-line block after the error code.
        Iterator iterator = SafeUtil.iterator(profilelevels);
        while (iterator.hasNext()) {
            CodecProfileLevel cpl = (CodecProfileLevel) iterator.next();
            stringBuilder.append(cpl.toString());
        }

        return stringBuilder.toString();
    }

    /**
     * Uses only the first two elements. A null array or one with fewer than two elements appends
     * nothing, which leaves that label blank.
     */
    public void appendRange(StringBuilder sb, int[] range) {
        if (range != null && range.length > 1) {
            sb.append(SafeUtil.arrayGet(range, 0)).append("-").append(SafeUtil.arrayGet(range, 1));
        }
    }
}
