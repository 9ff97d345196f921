package com.valdanor.pinduoduo.net_base.hera.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger2;

/**
 * Network experiment switches of one request. It crosses the process boundary to the long-link
 * service as JSON.
 */
public class NetworkOptExpModel {
    private static final String TAG = "NetworkOptExpModel";
    private static final Gson GSON = new Gson();

    public boolean isWebMultiActive;
    public boolean f_exp_sl_add_extra_common_header;

    public static String toJsonStr(NetworkOptExpModel model) {
        if (model == null) {
            return "";
        }
        try {
            return GSON.toJson(model);
        } catch (Throwable t) {
            Logger2.error(TAG, "toJsonStr:%s", t.getMessage());
            return "";
        }
    }

    public static NetworkOptExpModel toNetworkOptExpModel(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, NetworkOptExpModel.class);
        } catch (Throwable t) {
            Logger2.error(TAG, "toNetworkOptExpModel:%s", t.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return "NetworkOptExpModel{isWebMultiActive=" + isWebMultiActive
                + ", f_exp_sl_add_extra_common_header=" + f_exp_sl_add_extra_common_header + "}";
    }
}
