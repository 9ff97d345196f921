package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StAltSvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Alt-Svc entries the native client reported, so that a client created later starts with
 * them.
 */
public class AltSvcCache {
    private static final AltSvcCache INSTANCE = new AltSvcCache();

    private final Map<String, List<String>> altSvcs = new ConcurrentHashMap<>();

    public static AltSvcCache getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces what was kept under the key; an empty or null list removes it.
     */
    public void saveAltSvc(String key, ArrayList<StAltSvc> list) {
        if (key == null) {
            return;
        }
        if (list == null || list.isEmpty()) {
            altSvcs.remove(key);
            return;
        }
        List<String> entries = new ArrayList<>();
        for (StAltSvc altSvc : list) {
            if (altSvc != null) {
                entries.add(altSvc.toString());
            }
        }
        altSvcs.put(key, entries);
    }

    public List<String> getAltSvcList(String key) {
        return key == null ? null : altSvcs.get(key);
    }
}
