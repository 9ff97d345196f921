package com.valdanor.pinduoduo.net_base.hera.model;

import android.text.TextUtils;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of API paths read from config; a path matches when it is in the set.
 */
public class PathMatchModel {
    private final Set<String> paths;

    public PathMatchModel() {
        this(Collections.<String>emptySet());
    }

    private PathMatchModel(Set<String> paths) {
        this.paths = paths;
    }

    /**
     * A null array gives an empty model, so nothing matches.
     */
    public static PathMatchModel parseJsonArrayForPathMatchModel(JSONArray array) {
        Set<String> set = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String path = array.optString(i, null);
                if (!TextUtils.isEmpty(path)) {
                    set.add(path);
                }
            }
        }
        return new PathMatchModel(set);
    }

    public boolean isPathMatch(String path) {
        return !TextUtils.isEmpty(path) && paths.contains(path);
    }
}
