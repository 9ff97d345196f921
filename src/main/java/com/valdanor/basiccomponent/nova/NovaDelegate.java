package com.valdanor.basiccomponent.nova;

import android.content.Context;

import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;

import java.util.Map;

/**
 * What NovaWrapper needs from its host: the context, the setup config, the default shard, the
 * library loader and the profile reporter.
 */
public interface NovaDelegate {
    Context getApplicationContext();

    StNovaSetupConfig getNovaConfig();

    StShardInfo getCurrentDefaultStShardInfo();

    boolean loadSo(String soName);

    void ReportNovaProfile(int type, Map<String, String> tags, Map<String, String> extras, Map<String, Long> values);
}
