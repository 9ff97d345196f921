/*
 * Holds native leak settings and packs split integer fields into two long values. Each packing
 * getter masks its parts in place, stores the combined result in its cache field and returns it.
 * The list getters return new arrays holding the vectors' strings in order.
 */
package com.valdanor.pinduoduo.apm.nleak;

import java.util.Vector;

public class NLeakConfig {
    private int version;
    private int traceCountLow;      // 2byte
    private int traceCountMid;      // 1byte
    private int traceCountHigh;     // 1byte
    private int sampleRate;         // 4byte

    private int maxDepth;           // 4byte
    private int minDepth;           // 4byte
    private int sizeLow;            // 2byte
    private int sizeHigh;           // 4byte

    private Vector<String> whitelist;
    private Vector<String> blacklist;

    private long sizeThreshold;
    private long traceCount;

    public int getVersion() {
        return version;
    }

    public long getTraceCount() {
        traceCountLow &= 0xFFFF;
        traceCountMid &= 0xFF;
        traceCountHigh &= 0xFF;
        // The low 16 bits go to bits 24-39, mid to 40-47 and high to 48-55, while bits 0-23 stay
        // zero: low=1, mid=0, high=0 gives 16777216.
        traceCount = (long) traceCountLow << 24 | (long) traceCountMid << 40 | (long) traceCountHigh << 48;
        return traceCount;
    }

    public long getSizeThreshold() {
        sizeLow &= 0xFFFF;
        sizeHigh &= 0x7FFFFFFF;
        // The 31 high bits sit above the 16 low bits: sizeHigh=1 and sizeLow=2 give 65536+2=65538.
        sizeThreshold = (long) sizeHigh << 16 | sizeLow << 0;
        return sizeThreshold;
    }

    public String[] getWhitelist() {
        String[] result = new String[0];
        return whitelist.toArray(result);

    }

    public String[] getBlacklist() {
        String[] result = new String[0];
        return blacklist.toArray(result);
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getMinDepth() {
        return minDepth;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
