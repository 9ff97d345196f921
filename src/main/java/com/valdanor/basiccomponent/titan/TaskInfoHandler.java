package com.valdanor.basiccomponent.titan;

import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;

import java.util.Map;

/**
 * Receives what the service reports about finished long-link tasks and pushes.
 */
public interface TaskInfoHandler {
    void handleTaskInfo(TaskInfo taskInfo);

    void handlePushProfile(TitanPushProfile profile);

    void handleTitanTask(Map<String, String> tags, Map<String, String> strDatas, Map<String, Long> longDatas,
                         String opName, long costTime);
}
