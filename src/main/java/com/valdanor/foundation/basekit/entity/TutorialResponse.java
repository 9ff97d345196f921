/*
 * Gson-mapped response telling whether to show a tutorial, with the tutorial content as a string.
 */
package com.valdanor.foundation.basekit.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class TutorialResponse extends BaseHttpEntity {
    @SerializedName("data")
    public TutorialData tutorialData;

    public class TutorialData {
        @SerializedName("show_tutorial_flag")
        public boolean showTutorialFlag;
        @SerializedName("tutorial_content")
        public String tutorialContent;
    }
}
