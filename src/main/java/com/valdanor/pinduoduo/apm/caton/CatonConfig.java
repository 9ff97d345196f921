/*
 * Default settings for the jank (caton) monitor, which CatonPlugin and FrameRecorder read. Every
 * method except getLooperInfo has a default, so an implementation only has to say where
 * main-looper printer state comes from.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.os.Looper;
import android.util.Printer;

import com.valdanor.pinduoduo.apm.looper.PrinterSource;

import java.util.Map;

public interface CatonConfig {

    /**
     * The default installs the printer as the main Looper's message logger. That is how
     * CatonPlugin receives the dispatch start and end lines when no PrinterSource takes over.
     */
    default void setMessageLogger(Printer printer) {
        Looper.getMainLooper().setMessageLogging(printer);
    }

    /**
     * The six levels run in descending order, from 25 down to 0.
     */
    default int[] getDropFrameLevels() {
        return new int[]{
                25, 14, 7,
                3, 1, 0
        };
    }

    /**
     * A null result means the report carries no extra info. CatonPlugin then also drops the native
     * stack and thread state.
     */
    default Map<String, String> getExtraInfo(boolean inAnrPolling) { return null; }

    default boolean isTrackerEnabled() {return true;}

    default boolean isUploadEnabled() {return true;}

    default int getCooldownMs() {return 5 * 60_000;}

    /**
     * applyConfig replaces a value of zero or less with 1,500 ms.
     */
    default int getCatonThresholdMs() {return 1_500;}

    default int getMaxQueueSize() {return 200;}

    default boolean isVerbose() {return false;}

    default boolean isHeartBeatEnabled() {return true;}

    PrinterSource getLooperInfo();
}
