package com.valdanor.pinduoduo.apm.leak;

import java.io.File;
import java.util.Map;

/**
 * A raw heap dump with the report fields that go with it, and its kind: 1 leak, 2 OOM, 3 memory
 * over the limit.
 */
final class HprofParser {
    private final File dumpFile;
    private final Map<String, String> reportMap;
    private int type;

    HprofParser(File dumpFile, Map<String, String> reportMap) {
        this.dumpFile = dumpFile;
        this.reportMap = reportMap;
    }

    void setType(int type) {
        this.type = type;
    }

    int getType() {
        return type;
    }

    File getDumpFile() {
        return dumpFile;
    }

    Map<String, String> getReportMap() {
        return reportMap;
    }
}
