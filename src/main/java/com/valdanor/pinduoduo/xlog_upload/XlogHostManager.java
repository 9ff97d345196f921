package com.valdanor.pinduoduo.xlog_upload;

/**
 * Production hosts of the log upload service.
 */
public class XlogHostManager {
    private static final XlogHostManager INSTANCE = new XlogHostManager();

    public static XlogHostManager getInstance() {
        return INSTANCE;
    }

    public String getFileHost() {
        return "file.deliver.example";
    }

    public String getApmHost() {
        return "apm.deliver.example";
    }
}
