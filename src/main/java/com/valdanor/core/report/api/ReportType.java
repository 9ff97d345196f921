/*
 * Lists the report kinds, each with a group number, a code and a request path. Codes are distinct
 * across all constants, while kinds in the same group share one path; for example, image, file and
 * video resource reports are group 3 with codes 300, 301 and 302.
 */
package com.valdanor.core.report.api;

/**
 * 上报类型
 */
public enum ReportType {
    API_REPORT(1, 100, "/api/pmm/api"),
    APP_PAGE_REPORT(2, 200, "/api/pmm/page"),
    WEB_PAGE_REPORT(2, 201, "/api/pmm/page"),
    IMAGE_RESOURCE_REPORT(3, 300, "/api/pmm/static"),
    FILE_RESOURCE_REPORT(3, 301, "/api/pmm/static"),
    VIDEO_RESOURCE_REPORT(3, 302, "/api/pmm/static"),
    CUSTOM_REPORT(4, 400, "/api/pmm/defined"),
    API_ERROR_REPORT(5, 500, "/api/pmm/front_err"),
    RESOURCE_ERROR_REPORT(5, 501, "/api/pmm/front_err"),
    CUSTOM_ERROR_REPORT(5, 502, "/api/pmm/front_err"),
    FRONT_LOG_REPORT(6, 600, "/api/pmm/front_log");

    /**
     * Several constants share a group, for example 2 for both app and web page reports, so the
     * group alone cannot tell two kinds apart.
     */
    private final int group;
    private final int code;
    private final String path;

    ReportType(int group, int code, String path) {
        this.group = group;
        this.code = code;
        this.path = path;
    }

    public int getGroup() {
        return group;
    }

    public int getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }
}
