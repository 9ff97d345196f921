package com.valdanor.pinduoduo.reportdata;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds upload bodies for report paths that have a builder of their own; other paths go to the
 * default (PMM) builder.
 */
public class ReportDataMaker {
    private static final ReportDataMaker INSTANCE = new ReportDataMaker();

    /** Builders by exact path, and by path prefix for paths carrying extra segments. */
    private final Map<String, Maker> makers = new ConcurrentHashMap<>();
    private final Map<String, Maker> prefixMakers = new ConcurrentHashMap<>();

    public interface Maker {
        Object make(String path, ByteBuffer[] records, long reportId, String extra);
    }

    public static ReportDataMaker getInstance() {
        return INSTANCE;
    }

    public boolean canHandle(String path) {
        return path != null && makers.containsKey(path);
    }

    public boolean canHandleExtra(String path) {
        return findPrefixMaker(path) != null;
    }

    public Object makeReportData(String path, ByteBuffer[] records, long reportId, String extra) {
        Maker maker = path == null ? null : makers.get(path);
        if (maker == null) {
            maker = findPrefixMaker(path);
        }
        return maker == null ? null : maker.make(path, records, reportId, extra);
    }

    private Maker findPrefixMaker(String path) {
        if (path != null) {
            for (Map.Entry<String, Maker> entry : prefixMakers.entrySet()) {
                if (path.startsWith(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }
}
