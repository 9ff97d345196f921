/*
 * Parses a contract check nested under data: a list of contract types, a note string, and an
 * optional alert with a title, content and a list of buttons. Each contract type carries a code, a
 * description, display text and a recommendation flag.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class ContractCheckResponse extends BaseHttpEntity {

    @SerializedName("data")
    public ContractCheckData data;

    public static class ContractCheckData {
        @SerializedName("phone_contract_check_rst_list")
        public List<ContractType> phoneContractCheckRstList;

        @SerializedName("phone_contract_note")
        public String phoneContractNote;

        @SerializedName("friendly_warn_alert")
        public FriendlyWarn friendlyWarnAlert;
    }

    public static class ContractType {
        @SerializedName("contract_type")
        public String contractType;

        @SerializedName("contract_type_desc")
        public String contractTypeDesc;

        @SerializedName("contract_type_show_text")
        public String contractTypeShowText;

        /**
         * Parsed as a plain boolean, so a missing key leaves it false.
         */
        @SerializedName("primary_recommend")
        public boolean primaryRecommend;
    }

    public static class FriendlyWarn {
        @SerializedName("friendly_warn_title")
        public String friendlyWarnTitle;

        @SerializedName("friendly_warn_content")
        public String friendlyWarnContent;

        @SerializedName("friendly_warn_button_list")
        public List<WarnButton> friendlyWarnButtonList;
    }

    /**
     * action is a raw int, and buttonApi and buttonLink are plain strings. Nothing here interprets
     * them, so a button may carry either, both or neither.
     */
    public static class WarnButton {
        @SerializedName("button_text")
        public String buttonText;

        @SerializedName("action")
        public int action;

        @SerializedName("button_api")
        public String buttonApi;

        @SerializedName("button_link")
        public String buttonLink;
    }
}
