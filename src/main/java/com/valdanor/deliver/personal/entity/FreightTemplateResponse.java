/*
 * Response body for a sender's freight templates: data names the sender and lists one entry per
 * receiver, each holding first and second prices as strings rather than numbers.
 */
package com.valdanor.deliver.personal.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class FreightTemplateResponse extends BaseHttpEntity {
    /**
     * Holds the parsed payload; stays null when the body has no data object.
     */
    public FreightTemplateData data;

    public static class FreightTemplateData {
        public int send_id;
        public String send_name;
        public List<FreightTemplate> template;
    }

    public static class FreightTemplate {
        public int send_id;
        public String send_name;
        public int receive_id;
        public String receive_name;
        public String first_price;
        public String second_price;
    }
}
