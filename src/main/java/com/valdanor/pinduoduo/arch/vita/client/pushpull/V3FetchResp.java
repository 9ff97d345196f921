/*
 * Gson model of a fetch response that holds the returned component entries; the list starts empty,
 * and setLatest can replace it with any list, null included.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class V3FetchResp implements Serializable {
    @SerializedName("latest")
    private List<V3RemoteComponentInfo> latest = new ArrayList<>();

    public List<V3RemoteComponentInfo> getLatest() {
        return latest;
    }

    public void setLatest(List<V3RemoteComponentInfo> latest) {
        this.latest = latest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        V3FetchResp that = (V3FetchResp) o;
        // Equality and hashing both go through the list, so two responses match when their lists
        // hold equal entries in the same order, and two null lists also match.
        return Objects.equals(latest, that.latest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latest);
    }

    @Override
    public String toString() {
        return "V3FetchResp{" +
                "latest=" + latest +
                '}';
    }
}
