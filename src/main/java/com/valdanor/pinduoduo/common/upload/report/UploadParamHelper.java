package com.valdanor.pinduoduo.common.upload.report;

import android.text.TextUtils;

import com.valdanor.pinduoduo.common.upload.callback.GalerieInnerImpl;
import com.valdanor.pinduoduo.common.upload.callback.GalerieUploadInfo;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts, URLs and headers of the upload requests.
 */
public class UploadParamHelper {

    public static Map<String, String> getRequestHeaders(UploadRequest request) {
        Map<String, String> headers = new HashMap<>();
        UploadPolicy policy = request.getUploadPolicy();
        if (policy != null && policy.getHeaders() != null) {
            headers.putAll(policy.getHeaders());
        }
        if (request.getCustomHeaders() != null) {
            headers.putAll(request.getCustomHeaders());
        }
        if (request.isBucketMode() && !TextUtils.isEmpty(request.getAccessToken())) {
            headers.put("AccessToken", request.getAccessToken());
        }
        return headers;
    }

    /**
     * The signature URL the app's policy names.
     */
    public static String buildAltSignatureUrl(UploadRequest request) {
        UploadPolicy policy = request.getUploadPolicy();
        return policy == null ? "" : policy.getSignatureUrl();
    }

    public static String getSignatureHost(UploadRequest request) {
        GalerieUploadInfo info = uploadInfo();
        return info == null ? "" : info.getApiHost();
    }

    /**
     * The policy's signature URL when it names one, else the host's signature path for the kind
     * of upload.
     */
    public static String buildSignatureUrl(String host, UploadRequest request, UploadTaskType.UploadMode type) {
        String policyUrl = buildAltSignatureUrl(request);
        if (!TextUtils.isEmpty(policyUrl)) {
            return policyUrl;
        }
        return toUrl(host, type == UploadTaskType.UploadMode.IMAGE_UPLOAD ? "/image/signature" : "/file/signature");
    }

    public static String buildEndpointUrl(UploadRequest request) {
        return toUrl(getSignatureHost(request), "/api/galerie/endpoint");
    }

    /**
     * The host a request is sent to: the endpoint when one was chosen, else the request's own
     * host, else the app's upload host.
     */
    public static String getRequestAddress(UploadRequest request, String endpoint) {
        String host = endpoint;
        if (TextUtils.isEmpty(host)) {
            host = request.getCustomUploadHost();
        }
        if (TextUtils.isEmpty(host)) {
            GalerieUploadInfo info = uploadInfo();
            host = info == null ? "" : info.getUploadHost();
        }
        if (host == null) {
            return "";
        }
        int scheme = host.indexOf("://");
        host = scheme >= 0 ? host.substring(scheme + 3) : host;
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * The first address the host is mapped to, or the host itself.
     */
    public static String mapHost(Map<String, List<String>> hostMap, String host) {
        if (hostMap == null || host == null) {
            return host;
        }
        Object ips = hostMap.get(host);
        if (ips instanceof List && !((List<?>) ips).isEmpty()) {
            return String.valueOf(((List<?>) ips).get(0));
        }
        return host;
    }

    public static String buildQuickUploadUrl(FileUploadRequest request) {
        return toUrl(getRequestAddress(request, request.getEndpoint()), "/api/galerie/quick_upload");
    }

    public static String buildFormUploadUrl(UploadRequest request, UploadTaskType.UploadMode type) {
        return toUrl(getRequestAddress(request, request.getEndpoint()),
                type == UploadTaskType.UploadMode.IMAGE_UPLOAD ? "/v4/store_image" : "/v2/general_file");
    }

    public static String buildSplitInitUrl(UploadRequest request, UploadTaskType.UploadMode type) {
        return toUrl(getRequestAddress(request, request.getEndpoint()), "/api/galerie/large_file/v2/upload_init");
    }

    public static String buildSplitPartUrl(UploadRequest request, UploadTaskType.UploadMode type) {
        return toUrl(getRequestAddress(request, request.getEndpoint()), "/api/galerie/large_file/v2/upload_part");
    }

    public static String buildSplitCompleteUrl(UploadRequest request, UploadTaskType.UploadMode type) {
        return toUrl(getRequestAddress(request, request.getEndpoint()), "/api/galerie/large_file/v2/upload_complete");
    }

    private static String toUrl(String host, String path) {
        if (host != null && (host.startsWith("http://") || host.startsWith("https://"))) {
            return host + path;
        }
        return "https://" + host + path;
    }

    private static GalerieUploadInfo uploadInfo() {
        GalerieInnerImpl impl = GalerieService.getInstance().getGalerieInnerImpl();
        return impl == null ? null : impl.getUploadInfo();
    }
}
