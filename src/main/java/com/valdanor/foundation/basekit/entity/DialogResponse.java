/*
 * Response for a server-driven dialog: tracking ids, title, content, image and links, plus
 * optional lists of rich content items and buttons. Field names match the JSON keys directly,
 * because none carries a SerializedName.
 */
package com.valdanor.foundation.basekit.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Every nested class is Serializable too, since Java serialization of the outer object needs each
 * referenced object's class to be serializable.
 */
public class DialogResponse extends BaseHttpEntity implements Serializable {

    public DialogData data;

    public static class DialogData implements Serializable {
        public String page_sn;

        public String track_element_id;

        public int action;

        public String content;

        public String title;

        public String jump_url;

        public String action_api;

        public String image_url;

        public int alert_type;

        public int alert_use;

        /**
         * Each entry carries text, an image URL, a link, and integer content type and alignment
         * codes.
         */
        public List<AlertContent> content_list;

        public List<ButtonInfo> button_list;

        public static class AlertContent implements Serializable {
            public String text;

            public String img_url;

            public String link;

            public int content_type;

            public int alignment;
        }

        public static class ButtonInfo implements Serializable {
            /**
             * font_size is kept as a string, as sent by the server, not parsed to a number.
             */
            public String font_size;

            public String button_api;

            public String font;

            public String font_color;

            public String button_text;

            public String button_link;

            public int action;

        }
    }


}
