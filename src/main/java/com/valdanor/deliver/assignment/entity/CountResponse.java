/*
 * Parses a count result: an int count plus an over_count boolean that arrives beside it; no limit
 * is computed or checked here.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class CountResponse extends BaseHttpEntity {

    @SerializedName("result")
    public CountResult result;

    public static class CountResult {
        @SerializedName("over_count")
        public boolean overCount;

        @SerializedName("count")
        public int count;
    }
}
