/*
 * Parses a list of sender photo strings under data; an absent key leaves the list null, so callers
 * must check it before iterating.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class SenderPhotoResponse extends BaseHttpEntity {

    @SerializedName("data")
    public SenderPhotoData data;

    public static class SenderPhotoData {
        @SerializedName("sender_photo_list")
        public List<String> senderPhotoList;
    }
}
