package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.Logger2;

import java.util.Map;

/**
 * Where titan sends its error and scene reports. The placeholder only logs them.
 */
public interface ITitanReporter {
    void errorReport(int mainType, int subType, String errorMsg, Map<String, String> extras);

    void titanSceneReport(int mainType, int subType, Map<String, String> tags, Map<String, String> fields,
                          Map<String, Float> floatValues, Map<String, Long> longValues);

    ITitanReporter PLACEHOLDER_REPORTER = new ITitanReporter() {
        @Override
        public void errorReport(int mainType, int subType, String errorMsg, Map<String, String> extras) {
            Logger2.w("ITitanReporter", "errorReport main:%d sub:%d msg:%s extras:%s", mainType, subType, errorMsg, extras);
        }

        @Override
        public void titanSceneReport(int mainType, int subType, Map<String, String> tags, Map<String, String> fields,
                                     Map<String, Float> floatValues, Map<String, Long> longValues) {
            Logger2.i("ITitanReporter", "sceneReport main:%d sub:%d tags:%s fields:%s values:%s", mainType, subType, tags, fields, longValues);
        }
    };
}
