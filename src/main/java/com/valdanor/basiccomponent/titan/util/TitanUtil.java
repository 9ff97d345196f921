package com.valdanor.basiccomponent.titan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryMessage;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Conversions between what native sends and the push and status types of the Java side.
 */
public class TitanUtil {
    private static final String TAG = "Titan.TitanUtil";

    public static boolean isDebugBuild(Context context) {
        if (context == null) {
            return false;
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The statuses native reports are already Titan.LONGLINK_STATUS_* values; anything else is
     * unknown.
     */
    public static int parseConnectStatus(int status) {
        switch (status) {
            case Titan.LONGLINK_STATUS_CONNECTING:
            case Titan.LONGLINK_STATUS_CONNECTED:
            case Titan.LONGLINK_STATUS_NO_CONNECTED:
            case Titan.LONGLINK_STATUS_SESSION_UNKNOW:
            case Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH:
            case Titan.LONGLINK_STATUS_SESSION_DONE_AUTH:
            case Titan.LONGLINK_STATUS_SESSION_FAIL_NO_AUTH:
            case Titan.LONGLINK_STATUS_SESSION_FAIL_AUTH:
                return status;
            default:
                return Titan.LONGLINK_STATUS_UNKNOWN;
        }
    }

    private static byte[] decodePayload(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return new byte[0];
        }
        return Base64.decode(payload, Base64.NO_WRAP);
    }

    public static TitanPushMessage TitanPushBizInfo2PushMessage(int bizType, TitanPushBizInfo info) {
        return new TitanPushMessage(bizType, info.getSubBizType(), info.getMsgId(), new String(decodePayload(info.getPayload())));
    }

    public static TitanPushBinaryMessage TitanPushBizInfo2PushBinaryMessage(int bizType, TitanPushBizInfo info) {
        return new TitanPushBinaryMessage(bizType, info.getSubBizType(), info.getMsgId(), decodePayload(info.getPayload()));
    }

    /**
     * Native serialises a push batch as {"bizType":[{"msgId":..,"subBizType":..,"payload":..},..],..}.
     * Returns null when the JSON does not parse.
     */
    public static HashMap<Integer, TitanPushBizList> convertJniSerializePushToPushResp(String json) {
        try {
            JSONObject root = new JSONObject(json);
            HashMap<Integer, TitanPushBizList> result = new HashMap<>();
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray array = root.optJSONArray(key);
                List<TitanPushBizInfo> infos = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        infos.add(new TitanPushBizInfo(item.optString("msgId", ""), item.optInt("subBizType", 0), item.optString("payload", "")));
                    }
                }
                result.put(Integer.parseInt(key), new TitanPushBizList(infos));
            }
            return result;
        } catch (Exception e) {
            Logger2.e(TAG, "convertJniSerializePushToPushResp error:%s", e.toString());
            return null;
        }
    }

    public static TitanPushProfile convertJniSerializePushProfileStrToPushProfile(String json) {
        return JSONFormatUtils.fromJson(json, TitanPushProfile.class);
    }
}
