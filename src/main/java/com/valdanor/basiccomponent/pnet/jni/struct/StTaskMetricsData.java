package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Timings of one task: its total and one entry per transfer (each try on a connection).
 */
public class StTaskMetricsData {
    public long totalCost;
    public long nativeEndTs;
    public HashMap<String, String> extra;
    public HashMap<String, Long> values;
    public ArrayList<StTransMetricsData> transfers;
}
