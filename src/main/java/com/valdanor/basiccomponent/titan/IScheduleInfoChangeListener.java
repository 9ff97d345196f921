/*
 * Declares the callback that receives schedule info as a string, along with message-center and
 * JSON key strings for the schedule IP config. The placeholder listener only logs the received
 * string, giving callers a non-null default.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.Logger2;

public interface IScheduleInfoChangeListener {
    String TAG = "IScheduleInfoChangeListener";

    String MESSAGE_CENTER_KEY_FOR_SCHEDULE_IP_CONFIG_FROM_TITAN = "messsage_center_key_for_schedule_ip_config_from_titan";

    String SCHEDULE_IP_COFING_JSON_FROM_TITAN = "schedule_ip_config_json_from_titan";

    void OnScheduleInfoChange(String scheduleInfo);

    IScheduleInfoChangeListener PLACEHOLDER_SCHEDULEINFO_CHANGE = new IScheduleInfoChangeListener() {
        @Override
        public void OnScheduleInfoChange(String scheduleInfo) {
            Logger2.i(TAG, "OnScheduleInfoChange" + ":" + scheduleInfo);
        }
    };
}
