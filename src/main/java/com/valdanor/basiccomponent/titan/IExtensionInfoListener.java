/*
 * Defines the callback through which extension info, tagged with an integer request type, reaches
 * a listener, plus message-center and JSON key strings for that config. The placeholder listener
 * only logs the type and info, giving callers a non-null default.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.Logger2;

public interface IExtensionInfoListener {
    String TAG = "IExtensionInfoListener";

    String MESSAGE_CENTER_KEY_FOR_EXTENSION_INFO_CONFIG_FROM_TITAN = "messsage_center_key_for_extension_info_config_from_titan";
    String MESSAGE_CENTER_KEY_FOR_EXTENSION_INFO_CONFIG_FROM_TITAN_FOR_CLIENT_INFO = "messsage_center_key_for_extension_info_config_from_titan_for_clientinfo";

    String EXTENSION_INFO_COFING_JSON_FROM_TITAN = "extension_info_config_json_from_titan";

    void OnExtensionInfoListener(int requestType, String info);

    IExtensionInfoListener PLACEHOLDER_EXTENSION_INFO_LISTENER = new IExtensionInfoListener() {
        @Override
        public void OnExtensionInfoListener(int requestType, String info) {
            Logger2.i(TAG, "type:%d,OnScheduleInfoChange:%s", requestType, info);
        }
    };
}
