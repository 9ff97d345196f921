/*
 * Static factories for fixed PlayerOption entries; each call builds new objects, mostly with
 * category 4 and 1L or 0L for boolean flags. Whether the HEVC list includes its force-hw entry
 * depends on a flag read once when the class is initialised.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

import java.util.ArrayList;
import java.util.List;

public class PlayerOptionTable {

    public static final String SEEK_AT_START = "seek-at-start";


    /**
     * Set from InnerPlayerGreyUtil.isABWithMemCache with the key shown and false as second
     * argument; this class never reassigns it.
     */
    private static boolean mRemoveForceHw = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_force_hw_0654", false);

    /**
     * timeMs is boxed to Long, so the Long constructor is chosen and longVal holds the time.
     */
    public static PlayerOption getSeekAtStartOption(long timeMs) {
        return new PlayerOption(SEEK_AT_START, 4,
            timeMs);
    }

    public static PlayerOption getEnableAVRawData(boolean needSave) {
        return new PlayerOption("enable_av_data_output", 4, needSave ? 1L : 0L);
    }

    /**
     * Returns a new list of one or two options, all valued 1L when prepareLogBuild is true and 0L
     * otherwise. Example: true with mRemoveForceHw false gives mediacodec-hevc=1 and
     * mediacodec-hevc-forcehw=1; with mRemoveForceHw true, only the first.
     */
    public static List<PlayerOption> getHEVCCodecOption(boolean prepareLogBuild) {
        if (prepareLogBuild) {
            List<PlayerOption> playerOptionList = new ArrayList<>();
            playerOptionList.add(new PlayerOption("mediacodec-hevc", 4, 1L));
            if (!mRemoveForceHw) {
                playerOptionList.add(new PlayerOption("mediacodec-hevc-forcehw", 4,
                    1L));
            }
            return playerOptionList;
        } else {
            List<PlayerOption> playerOptionList = new ArrayList<>();
            playerOptionList.add(new PlayerOption("mediacodec-hevc", 4, 0L));
            if (!mRemoveForceHw) {
                playerOptionList.add(new PlayerOption("mediacodec-hevc-forcehw", 4,
                    0L));
            }
            return playerOptionList;
        }
    }

    public static PlayerOption getAVCCodecOption(boolean isDisable) {
        return new PlayerOption("mediacodec-avc-disable", 4,
            isDisable ? 1L : 0L);
    }

    public static PlayerOption getRenderBeforeStartOption(boolean needRender) {
        return new PlayerOption("render_fst_vframe_before_start", 4,
            needRender ? 1L : 0L);
    }

    public static PlayerOption getLoopOption() {
        return new PlayerOption("infinite_loop", 4, 1L);
    }

    /**
     * Same as getCacheCallbackOption(true); category 1, unlike the other factories here.
     */
    public static PlayerOption getCacheCallbackOption() {
        return new PlayerOption("need_callback_completed", 1, 1L);
    }

    public static PlayerOption getCacheCallbackOption(boolean callback) {
        return new PlayerOption("need_callback_completed", 1, callback?1l:0l);
    }

}
