package com.melvetor.android.common.stat;

import java.util.Map;

public interface IEvent {

    Map<String, String> valueMap();
    String value();
    EventStat.OpLabel op();
    /**
     * By default events are not realtime and have no local extras. EventTracker passes
     * secureReport on as the realtime flag.
     */
    default boolean secureReport() {
        return false;
    }
    default Map<String, String> localExtra() {
        return null;
    }

}
