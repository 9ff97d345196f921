/*
 * Builds scene-specific config names and picks the PlayerProtocol a business gets for a scene.
 * getDynamicProtocol fetches a JSON string through f.a().b under the name from getConfigName and
 * parses its business_player_type_configs list. It returns a protocol built from the first entry
 * whose business and sub-business ids both match, or PlayerProtocol.createDefaultProtocol
 * otherwise. getStringFromAsset separately reads an asset file into one string.
 */
package com.valdanor.pdd_av_fundation.pddplayer.controller;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.f;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.w;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.BusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayScenario;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocolBuilder;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class ProtocolController {
    private static final String TAG = ProtocolController.class.getSimpleName();
    public static final String ALL = "*";

    public static String getConfigName(int sceneType) {
        String coloName = PlayScenario.getConfigGroupName(sceneType);
        // The scene's group name is a plain prefix: a group name of "live." gives
        // "live.pddplayer_core_config".
        return coloName + "pddplayer_core_config";
    }

    public static String getPreloaderConfigName(String prefix, int sceneType, String suffix) {
        String coloName = PlayScenario.getConfigGroupName(sceneType);
        // A null suffix becomes empty rather than the text "null", so prefix "a", group "b." and a
        // null suffix give "ab.player_preloader_config".
        suffix = suffix == null ? "" : suffix;
        return prefix + coloName + "player_preloader_config" + suffix;
    }

    public static String getClientAppExpConfigName(int sceneType) {
        String coloName = PlayScenario.getConfigGroupName(sceneType);
        return "pinduoduo_Android." + coloName + "pddplayer_core_config";
    }

    /**
     * 在线下发配置, 格式为json；以场景为维度, 业务配置列表位于 "business_player_type_configs" 下。
     * 取第一个业务id与子业务id都匹配的配置, "*" 可匹配任意业务; 无匹配时使用默认协议。
     */
    public static PlayerProtocol getDynamicProtocol(String businessId, String subBusinessId, int sceneType) {
        String config = f.a().b(getConfigName(sceneType), "");
        PlayerProtocol protocol = null;
        List<BusinessConfig> businessConfigList = null;
        try {
            // Parse errors are caught and logged, leaving the list null, so the method still
            // returns the default protocol instead of throwing.
            businessConfigList = w.a().a(config, "business_player_type_configs", new TypeToken<List<BusinessConfig>>() {
            }.getType());
        } catch (Throwable e) {
            e.printStackTrace();
            PlayerLogger.e(TAG, "", "getDynamicProtocol error");
        }

        if (businessConfigList != null) {
            Iterator iterator = com.valdanor.pinduoduo.aop_defensor.f.b(businessConfigList);
            while (iterator.hasNext()) {
                BusinessConfig businessConfig = (BusinessConfig) iterator.next();
                // List order decides: the first entry matching both ids wins and the loop stops,
                // so an early "*" entry shadows more specific entries after it.
                if (isBusinessSame(businessId, businessConfig.getBusinessId()) && isBusinessSame(subBusinessId, businessConfig.getSubBusinessId())) {
                    protocol = new PlayerProtocol();
                    protocol.setPlayPolicy(businessConfig.getPlayPolicy());
                    // The entry's tron options are added on top of the default tron config rather
                    // than replacing it.
                    protocol.setPlayerProtocolBuilder(
                            PlayerProtocolBuilder
                                    .getDefaultTronConfig()
                                    .addAllOpt(businessConfig.getTronOptions()));
                    break;
                }
            }
        }
        if (protocol == null) {
            protocol = PlayerProtocol.createDefaultProtocol(sceneType);
        }
        return protocol;
    }

    private static boolean isBusinessSame(String businessId, String cfgBusinessId) {
        // TextUtils.equals treats two nulls as equal, so a null caller id matches a null config id
        // as well as "*".
        if (TextUtils.equals(ALL, cfgBusinessId) || TextUtils.equals(businessId, cfgBusinessId)) {
            return true;
        }
        return false;
    }

    public static String getStringFromAsset(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are appended with no separator, so line breaks in the asset are dropped.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream and the reader are closed in separate try blocks, so a failure closing
            // one does not skip the other.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // After a read error, the text gathered so far is still returned, possibly empty. Null
        // comes back only for a null context or an empty file name.
        return sb.toString();
    }
}
