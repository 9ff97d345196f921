/*
 * Gson model of an HTTP response whose data object wraps popup_data: cancel and confirm button
 * texts, a confirm API and link, and a content_text list. Each item of that list carries an
 * integer text_type, its text and a link.
 */
package com.valdanor.foundation;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class PopupResponse extends BaseHttpEntity {
    @SerializedName("data")
    public PopupWrapper data;

    public static class PopupWrapper {
        @SerializedName("popup_data")
        public PopupInfo popupData;

        public static class PopupInfo {
            @SerializedName("cancel_text")
            public String cancelText;
            @SerializedName("confirm_text")
            public String confirmText;
            @SerializedName("confirm_api")
            public String confirmApi;
            @SerializedName("confirm_link")
            public String confirmLink;
            @SerializedName("content_text")
            public List<PopupTextItem> contentText;

            /**
             * One piece of the popup body; textType is kept as the raw integer from the response.
             */
            public static class PopupTextItem {
                @SerializedName("text_type")
                public int textType;
                @SerializedName("text")
                public String text;
                @SerializedName("link")
                public String link;
            }
        }
    }
}
