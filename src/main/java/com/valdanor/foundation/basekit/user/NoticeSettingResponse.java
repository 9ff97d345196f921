/*
 * Gson-mapped body of the notice settings: three int switches, for the alarm, its vibration and
 * its sound, each 0 for off and 1 for on.
 */
package com.valdanor.foundation.basekit.user;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class NoticeSettingResponse extends BaseHttpEntity {

    public NoticeSettingInfo data;

    /**
     * A switch that is absent from the JSON parses as 0 and so reads as off, the same as an
     * explicit 0.
     */
    public static class NoticeSettingInfo {
        //0:关，1:开
        @SerializedName("alarm_flag")
        public int alarm_flag;

        //0:关，1:开
        @SerializedName("alarm_vibration")
        public int alarm_vibration;

        //0:关，1:开
        @SerializedName("alarm_sound")
        public int alarm_sound;
    }
}
