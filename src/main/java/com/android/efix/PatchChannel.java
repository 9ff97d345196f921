/*
 * Patch channels, each with a numeric code and a label. Two channels share the label "mainapp", so
 * a label does not identify a channel.
 */
package com.android.efix;

public enum PatchChannel {
    PINDUODUO(3, "mainapp"), STATION(107, "station"), STATION_PDA(108, "station_pda"), DELIVER(132, "mainapp");

    public final int code;
    public final String label;

    PatchChannel(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
