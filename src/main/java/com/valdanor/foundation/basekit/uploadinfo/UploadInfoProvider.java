/*
 * Supplies upload host settings from ServiceEnv; the upload host and the API host both return the
 * API host, and the file host is read separately.
 */
package com.valdanor.foundation.basekit.uploadinfo;

import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.common.upload.config.UploadHostProvider;

/**
 * 提供上传域名等配置信息
 */
public class UploadInfoProvider implements UploadHostProvider {
    @Override
    public String getUploadHost() {
        return ServiceEnv.getApiHost();
    }

    @Override
    public String getApiHost() {
        return ServiceEnv.getApiHost();
    }

    @Override
    public String getFileHost() {
        return ServiceEnv.getFileHost();
    }
}
