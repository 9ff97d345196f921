/*
 * Parses a list of community names under data. Each name gets a transient selected flag that Gson
 * skips, so it is false after every parse and is never written back into JSON.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class CommunityResponse extends BaseHttpEntity {

    @SerializedName("data")
    public CommunityListData data;

    public static class CommunityListData {
        @SerializedName("community_list")
        public List<Community> communityList;
    }

    public static class Community {
        @SerializedName("community_name")
        public String communityName;

        // -- Client --

        public transient boolean selected = false;
    }
}
