/*
 * Runs the network steps of one upload: it checks the input and fills in the media type, fetches a
 * signature and an upload endpoint, and then does one of three uploads. These are a quick upload
 * by hash, a single multipart form upload, or a split upload made of an init call, per-part
 * uploads (serial, or on pooled parallel tasks) and a complete call. Each step returns a Pair
 * whose first element is the result string or null, and whose second is an UploadError with a
 * code, message, URL and any pre-resolve map. The request object is the shared state: each call is
 * stored on it with setCall before it runs and cleared afterwards. Cancellation is checked just
 * before each call, and the split sign, download URL, vid and breakpoint info are written back to
 * the request. Progress and finish callbacks go to the image or file listener picked by
 * uploadType, with throttling, clamping and a single locked finish.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.common.upload.entity.BreakPointInfo;
import com.valdanor.pinduoduo.common.upload.entity.EndpointResult;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResult;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.entity.UploadRequest;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.galerie.ParallelUploadContext;
import com.valdanor.pinduoduo.common.upload.listener.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.listener.ImageUploadListener;
import com.valdanor.pinduoduo.common.upload.report.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.report.BreakPointStore;
import com.valdanor.pinduoduo.common.upload.report.MediaTypeResolver;
import com.valdanor.pinduoduo.common.upload.report.UploadFlagManager;
import com.valdanor.pinduoduo.common.upload.report.UploadParamHelper;
import com.valdanor.pinduoduo.common.upload.report.UrlSigner;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.net_base.hera.util.LogFormatter;
import com.valdanor.pinduoduo.uploader.UploaderFactory;
import com.valdanor.pinduoduo.uploader.call.ProgressCallback;
import com.valdanor.pinduoduo.uploader.call.UploadCall;
import com.valdanor.pinduoduo.uploader.call.model.Multipart;
import com.valdanor.pinduoduo.uploader.call.model.UploadResponse;
import com.valdanor.pinduoduo.uploader.call.model.range.FileRange;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the mode, part size and a default result; everything about one upload lives on the
 * request passed into each method. execute() is left to subclasses.
 */
public abstract class BaseUploadTask {
    private static final String TAG = "Galerie.Upload.BaseTask";
    /**
     * Read from the config once, when the task object is created, so a later change to the split
     * part size does not affect a task already built. uploadBigFile divides by it for the part
     * count and the memory budget, so it must be positive and fit in an int after the cast.
     */
    protected final int partSize = (int) GalerieUploadConfig.getInstance().getSplitPartSize();
    /**
     * Built with builder defaults and reused. uploadPart returns it with true to mark a good part,
     * and the base pipelineUpload returns it with null, so callers judge success by the Pair's
     * first element, not by this object.
     */
    @NonNull
    UploadError defaultResult = UploadError.Builder.create().build();

    /**
     * Never assigned in this class, yet every mode branch reads it. It chooses body fields and
     * URLs, and decides whether listener code casts the request to ImageUploadRequest or
     * FileUploadRequest, so it has to match the request's real type before any step runs.
     */
    UploadTaskType.UploadMode uploadType;

    public UploadTaskType.UploadMode getUploadType() {
        return uploadType;
    }

    /**
     * Returns null when the request may go on, or else an error for the first check that fails.
     * With needCheckFile the path must be non-empty, exist, have a positive length and be
     * readable, tested in that order, so an empty unreadable file reports the empty-file error.
     * For image requests with no media type it fills one in as a side effect. The media type and
     * bucket checks run whether or not the file was checked.
     */
    @Nullable
    UploadError validateUploadTask(@NonNull final UploadRequest uploadRequest,
            boolean needCheckFile) {
        if (needCheckFile) {
            String filePath = uploadRequest.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                // 文件路径为空
                Logger2.i(TAG, "Filepath Empty");
                return UploadError.Builder.create().code(1)
                        .message("Filepath Empty").build();
            }
            File uploadFile = new File(filePath);
            if (!SafeCollections.fileExists(uploadFile)) {
                // 文件不存在
                Logger2.i(TAG, "File Not Exist");
                return UploadError.Builder.create().code(1)
                        .message("File Not Exist").build();
            }
            if (uploadFile.length() <= 0) {
                // 文件大小为0
                Logger2.i(TAG, "File Empty");
                return UploadError.Builder.create().code(2)
                        .message("File Empty").build();
            }
            if (!uploadFile.canRead()) {
                // 文件读取权限
                Logger2.i(TAG, "File Unread");
                return UploadError.Builder.create().code(3)
                        .message("File Unread").build();
            }
        }
        // 兜底处理，mediaType 一定不能为空
        if (uploadRequest instanceof ImageUploadRequest
                && TextUtils.isEmpty(uploadRequest.getMediaType())) {
            // With content sniffing on, bytes held in memory win over the file: the file content
            // is read only when the byte array is null or empty. For example, an image request
            // with 2,048 bytes in memory and a file path is sniffed from the bytes, and the file
            // is never opened.
            if (GalerieUploadConfig.getInstance().isEnableMediaTypeCheck()) {
                ImageUploadRequest request = (ImageUploadRequest) uploadRequest;
                String imageFileTypeByContent = null;
                if (request.getImageBytes() != null && request.getImageBytes().length > 0) {
                    imageFileTypeByContent = MediaTypeResolver.getMediaTypeByContent(request.getImageBytes());
                } else if (!TextUtils.isEmpty(uploadRequest.getFilePath())) {
                    imageFileTypeByContent = MediaTypeResolver.getMediaTypeByFileContent(uploadRequest.getFilePath());
                }
                Logger2.i(TAG, "getImageMediaTypeByContent:" + imageFileTypeByContent);
                // contentMediaType keeps the raw sniff result, or the literal "empty" when
                // sniffing returned null. It is therefore set even when the path lookup below ends
                // up supplying the media type.
                uploadRequest.setContentMediaType(imageFileTypeByContent == null ? "empty" : imageFileTypeByContent);
                if (!TextUtils.isEmpty(imageFileTypeByContent)) {
                    uploadRequest.setMediaType(imageFileTypeByContent);
                } else {
                    // mediaType 根据文件路径取
                    String mediaTypeByPath = MediaTypeResolver.getMediaTypeByPath(uploadRequest.getFilePath());
                    uploadRequest.setMediaType(mediaTypeByPath);
                    Logger2.i(TAG, "getImageMediaTypeByPath:%s", mediaTypeByPath);
                }
            }
            // Covers image requests when content sniffing is switched off: the media type then
            // comes only from the file path's extension lookup.
            if (TextUtils.isEmpty(uploadRequest.getMediaType())) {
                String mediaTypeByPath = MediaTypeResolver.getMediaTypeByPath(uploadRequest.getFilePath());
                uploadRequest.setMediaType(mediaTypeByPath);
                Logger2.i(TAG, "getMediaTypeByPath:%s", mediaTypeByPath);
            }
        }
        // Applies to every request type. A file request must already carry a media type, since
        // only image requests get the fill-in above.
        if (TextUtils.isEmpty(uploadRequest.getMediaType())) {
            Logger2.i(TAG, "MediaType Unknown");
            return UploadError.Builder.create().code(10)
                    .message("MediaType Unknown").build();
        }
        // Checked after the media type, so a request missing both reports the media type error.
        if (TextUtils.isEmpty(uploadRequest.getBucket())) {
            Logger2.i(TAG, "No Bucket");
            return UploadError.Builder.create().code(24)
                    .message("No Bucket").build();
        }
        return null;
    }

    /**
     * 获取上传签名
     */
    @NonNull
    Pair<String, UploadError> fetchSignature(@NonNull UploadRequest uploadRequest) {
        // Returns (signature, null) on success or (null, error) on failure. The locals are
        // declared before the try so that the catch blocks and the final empty-signature check can
        // still report the URL, raw response and body when a failure happens partway through.
        String signatureStr = null;
        String url = "";
        String signResUrl = "";
        String bodyString = "";
        Response response = null;
        HashMap<String, List<String>> preResolveIps = null;

        // A caller-supplied signature skips everything else: no headers, no URL and no network
        // call. It is copied onto the request with setSignature, which the network path below
        // never does.
        boolean isInputSignature = uploadRequest.isInputSignature();
        if (isInputSignature) {
            //外部传入签名
            signatureStr = uploadRequest.getInputSignature();
            Logger2.i(TAG, "get input signature:%s", signatureStr);
            //设置request中的signature
            uploadRequest.setSignature(signatureStr);
            return new Pair<>(signatureStr, null);
        }
        try {
            Map<String, String> requestHeaders = UploadParamHelper.getRequestHeaders(uploadRequest);

            // Compares the string "10" with the request's app id. A match uses a separate
            // signature URL builder and never gets pre-resolved IPs. Other apps build the URL from
            // a host, using the request's custom signature host when set, else the helper's
            // default host.
            if (SafeCollections.safeEquals("10", (Object) uploadRequest.getAppId())) {
                url = UploadParamHelper.buildAltSignatureUrl(uploadRequest);
            } else {
                String mallId = uploadRequest.getCustomSignatureHost();
                String vrRouterHost = TextUtils.isEmpty(mallId) ? UploadParamHelper.getSignatureHost(uploadRequest) : mallId;
                url = UploadParamHelper.buildSignatureUrl(vrRouterHost, uploadRequest, uploadType);
                //重试时为映射后的地址预解析
                if (uploadRequest.getCurrentTryCount() > 0 && TextUtils.isEmpty(mallId)) {
                    String mapIp = UploadParamHelper.mapHost(getHostMap(), vrRouterHost);
                    if (!TextUtils.equals(mapIp, vrRouterHost) && !TextUtils.isEmpty(mapIp)
                            && !TextUtils.isEmpty(vrRouterHost)) {
                        List<String> ipList = new ArrayList<>();
                        ipList.add(mapIp);
                        preResolveIps = new HashMap<>(1);
                        SafeCollections.safePut(preResolveIps, vrRouterHost, ipList);
                    }
                }
            }

            // Common and QA query parameters are appended once the base URL is final, so the log,
            // taskState and the call all see the same full URL.
            url = UrlSigner.appendCommonParams(url, uploadRequest);
            url = UrlSigner.appendQaParams(url, uploadRequest);
            //请求签名
            Logger2.i(TAG, "CurrentTryCount:%d, getSignature url is: %s, requestHeaders:%s",
                    uploadRequest.getCurrentTryCount(), url, LogFormatter.format(requestHeaders));

            // The body carries only bucket_tag; authentication and client details travel in the
            // helper-built request headers.
            HashMap<String, String> postParams = new HashMap<>();
            SafeCollections.safePut(postParams, "bucket_tag", uploadRequest.getBucket());
            UploadRequest.TaskState taskState = uploadRequest.getTaskState();
            if (taskState != null) {
                taskState.signatureUrl = url;
            }
            // The call is built before the cancel check, but a cancel found here returns code 18
            // without storing or executing the call. The finally block still runs clearCall on
            // this path.
            QuickCall call =
                    QuickCall.ofBusiness(url)
                            .preResolveIps(preResolveIps)
                            .headers(requestHeaders)
                            .postJson(postParams)
                            .build();
            //判断当前任务是否被取消
            if (uploadRequest.isCanceled()) {
                Logger2.e(TAG, "Task Is Canceled");
                UploadError uploadResult = UploadError.Builder.create().code(18)
                        .message("Task Is Canceled").url(url).preResolveIps(preResolveIps).build();
                return new Pair<>(null, uploadResult);
            }
            //将当前 call 保存到 uploadRequest 中
            uploadRequest.setCall(call);
            Logger2.i(TAG, "current call type is:" + uploadRequest.callType);

            // setCall leaves the live call reachable through the request while execute blocks. The
            // finally clears it whether execute returns or throws.
            response = call.execute(okhttp3.Response.class);
            // The QuickCall result wraps an okhttp3.Response as its body. Its toString gives
            // OkHttp's summary of protocol, code, message and URL for logging, and body().string()
            // reads the whole body, which OkHttp allows only once.
            okhttp3.Response rawResponse = response != null ? (okhttp3.Response) response.body() : null;
            signResUrl = rawResponse != null ? rawResponse.toString() : "";
            bodyString = rawResponse != null && rawResponse.body() != null ? rawResponse.body().string() : "";
            Logger2.i(TAG, "getSignature.signature response string is: %s, response body string is: %s",
                    signResUrl, bodyString);
            // Looks for result.signature first and falls back to a top-level signature field. For
            // {"result":{"signature":""},"signature":"s1"} the nested value is empty, so s1 is
            // used. An empty body, missing fields or a non-object result all leave an empty
            // string, which fails below with code 4 instead of throwing.
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject bodyObj = new JSONObject(bodyString);
                JSONObject resultObj = bodyObj.optJSONObject("result");
                signatureStr = resultObj == null ? "" : resultObj.optString("signature");
                if (TextUtils.isEmpty(signatureStr)) {
                    signatureStr = bodyObj.optString("signature");
                }
            } else {
                signatureStr = "";
            }
        } catch (IOException e) {
            // IOException covers both the network call and reading the body. A null wrapper
            // response yields responseCode 0 and an empty error body.
            Logger2.e(TAG, "signature io exception, res:%s, body:%s, exception:%s", signResUrl, bodyString, e.toString());
            UploadError uploadError = UploadError.Builder.create()
                    .code(7)
                    .message("Signature IOException").responseCode(response != null ? response.code() : 0)
                    .errorBody(response != null ? response.errorBody() : "").exception(e).url(url).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadError);
        } catch (JSONException e) {
            // Reached only when a non-empty body is not a JSON object, or when constructing the
            // object fails; the error is reported with code 8.
            Logger2.e(TAG, "signature json exception, res:%s, body:%s, exception:%s",
                    signResUrl, bodyString, e.toString());
            UploadError uploadError = UploadError.Builder.create()
                    .code(8)
                    .message("Signature JSONException").responseCode(response != null ? response.code() : 0)
                    .errorBody(response != null ? response.errorBody() : "").exception(e).url(url).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadError);
        } finally {
            uploadRequest.clearCall();
        }
        // Reached only when nothing was thrown. The error body prefers the wrapper's errorBody and
        // falls back to the raw body text when that is empty, so a successful response with an
        // unusable body still reports what the server sent.
        if (TextUtils.isEmpty(signatureStr)) {
            Logger2.e(TAG, "res no signature, res:%s, body:%s", signResUrl, bodyString);
            UploadError uploadError = UploadError.Builder.create()
                    .code(4)
                    .message("Signature Fail").responseCode(response != null ? response.code() : 0).
                            errorBody(response != null ? (TextUtils.isEmpty(response.errorBody()) ? bodyString : response.errorBody()) : "")
                    .url(url).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadError);
        }
        Logger2.i(TAG, "get signature success, signature: %s", signatureStr);


        return new Pair<>(signatureStr, null);
    }

    /**
     * 获取上传域名
     */
    @NonNull
    Pair<String, UploadError> fetchEndpoint(@NonNull UploadRequest uploadRequest) {
        // Asks the server for upload endpoints, returns the primary one and stores the primary and
        // the backups on the request as an EndpointResult. Unlike fetchSignature it never
        // pre-resolves IPs, so its errors carry no IP map. onRequestStart runs first, inside the
        // try.
        String url = "";
        String endpointResUrl = "";
        String bodyString = "";
        String primaryEndPoint;
        Response response = null;

        try {
            //构造Endpoint的请求参数
            uploadRequest.onRequestStart();
            String endpointUrl = UploadParamHelper.buildEndpointUrl(uploadRequest);
            url = UrlSigner.appendCommonParams(endpointUrl, uploadRequest);
            url = UrlSigner.appendQaParams(url, uploadRequest);
            Logger2.i(TAG, "CurrentTryCount:%d, getEndPoint url is: %s",
                    uploadRequest.getCurrentTryCount(), url);
            // Headers come from the same helper as the signature request. The body starts with
            // bucket_tag.
            Map<String, String> requestHeaders = UploadParamHelper.getRequestHeaders(uploadRequest);
            HashMap<String, String> postParams = new HashMap<>();
            SafeCollections.safePut(postParams, "bucket_tag", uploadRequest.getBucket());
            // consistent_hash_key is added only when non-empty; otherwise the body holds just
            // bucket_tag.
            if (!TextUtils.isEmpty(uploadRequest.getConsistentHashKey())) {
                SafeCollections.safePut(postParams, "consistent_hash_key", uploadRequest.getConsistentHashKey());
            }
            Logger2.i(TAG, "endpoint request headers: %s, bodyMap: %s",
                    LogFormatter.format(requestHeaders), postParams.toString());

            UploadRequest.TaskState taskState = uploadRequest.getTaskState();
            if (taskState != null) {
                taskState.endpointUrl = url;
            }
            QuickCall call =
                    QuickCall.ofBusiness(url)
                            .headers(requestHeaders)
                            .postJson(postParams)
                            .build();
            //判断当前任务是否被取消
            if (uploadRequest.isCanceled()) {
                Logger2.e(TAG, "Task Is Canceled");
                UploadError uploadResult = UploadError.Builder.create().code(18)
                        .message("Task Is Canceled").url(url).build();
                return new Pair<>(null, uploadResult);
            }
            //将当前 call 保存到 uploadRequest 中
            uploadRequest.setCall(call);
            Logger2.i(TAG, "current call type is:" + uploadRequest.callType);

            // Same one-shot body read as in fetchSignature; a null wrapper or body leaves an empty
            // string and skips parsing.
            response = call.execute(okhttp3.Response.class);
            okhttp3.Response rawResponse = response != null ? (okhttp3.Response) response.body() : null;
            endpointResUrl = rawResponse != null ? rawResponse.toString() : "";
            bodyString = rawResponse != null && rawResponse.body() != null ? rawResponse.body().string() : "";
            // Backup endpoints come from the endpoints array with empty entries dropped, so
            // ["a","","b"] yields [a, b], and a missing array gives an empty list. The
            // EndpointResult is stored whenever the body parses, even if the primary then turns
            // out empty and the method fails with code 23.
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject bodyObj = new JSONObject(bodyString);
                primaryEndPoint = bodyObj.optString("endpoint", "");
                JSONArray endpointsArr = bodyObj.optJSONArray("endpoints");
                List<String> backupEndPoints = new ArrayList<>();
                if (endpointsArr != null) {
                    for (int i = 0; i < endpointsArr.length(); i++) {
                        String backupEndPoint = endpointsArr.optString(i, "");
                        if (!TextUtils.isEmpty(backupEndPoint)) {
                            backupEndPoints.add(backupEndPoint);
                        }
                    }
                }
                Logger2.i(TAG, "get EndPoint response body string is: %s, endpoint:%s, endpointList:%s", bodyString, primaryEndPoint, backupEndPoints.toString());
                //设置request中的endpoint值
                EndpointResult endpointResult = new EndpointResult.EndpointResultBuilder()
                        .endpoint(primaryEndPoint).endpoints(backupEndPoints).build();
                uploadRequest.setEndpointResult(endpointResult);
            } else {
                primaryEndPoint = "";
            }
        } catch (IOException e) {
            Logger2.e(TAG, "endPoint io exception, res:%s, body:%s, exception:%s", endpointResUrl, bodyString, e.toString());
            UploadError uploadError = UploadError.Builder.create()
                    .code(7).message("Endpoint IOException")
                    .responseCode(response != null ? response.code() : 0)
                    .errorBody(response != null ? response.errorBody() : "").exception(e).url(url).build();
            return new Pair<>(null, uploadError);
        } catch (JSONException e) {
            Logger2.e(TAG, "endPoint json exception, res:%s, body:%s, exception:%s",
                    endpointResUrl, bodyString, e.toString());
            UploadError uploadError = UploadError.Builder.create()
                    .code(8)
                    .message("Endpoint JSONException").responseCode(response != null ? response.code() : 0)
                    .errorBody(response != null ? response.errorBody() : "").exception(e).url(url).build();
            return new Pair<>(null, uploadError);
        } finally {
            uploadRequest.clearCall();
        }
        // A missing or empty primary endpoint fails even when backups were returned. Only the
        // success path sets taskState.endpointSuccess.
        if (TextUtils.isEmpty(primaryEndPoint)) {
            Logger2.e(TAG, "res no endpoint, res:%s, body:%s", endpointResUrl, bodyString);
            UploadError uploadError = UploadError.Builder.create()
                    .code(23)
                    .message("Endpoint Fail").responseCode(response != null ? response.code() : 0)
                    .errorBody(response != null ? (TextUtils.isEmpty(response.errorBody()) ? bodyString : response.errorBody()) : "")
                    .url(url).build();
            return new Pair<>(null, uploadError);
        }
        Logger2.i(TAG, "get endpoint success, endpoint: %s", primaryEndPoint);
        UploadRequest.TaskState taskState = uploadRequest.getTaskState();
        if (taskState != null) {
            taskState.endpointSuccess = true;
        }
        return new Pair<>(primaryEndPoint, null);
    }

    /**
     * Tries to register the file by its MD5 and CRC64, so the server can return an existing URL
     * without the bytes being sent. Success needs a non-empty url in the response. Download URL
     * and vid are then stored on the request and full progress is forced. The second element is a
     * code 0 result, not null, so callers must test the first element. quickUploadTried is set
     * before any work, even if building the body fails.
     */
    @NonNull
    Pair<String, UploadError> quickUpload(@NonNull FileUploadRequest fileRequest) {
        String quickUploadUrl = "";
        Response quickUploadResponse = null;
        String quickUploadUrlFromOSS = "";
        String responseStr = "";
        String responseBodyStr = "";
        HashMap<String, List<String>> preResolveIps = null;

        Logger2.i(TAG, "try quick upload start");
        UploadRequest.TaskState taskState = fileRequest.getTaskState();
        if (taskState != null) {
            taskState.quickUploadTried = true;
        }

        // requestAddress is the endpoint host and serves only as the key for pre-resolving. The
        // request URL itself comes from buildQuickUploadUrl below.
        String filePath = fileRequest.getFilePath();
        String requestAddress = UploadParamHelper.getRequestAddress(fileRequest, fileRequest.getEndpoint());
        Map<String, String> customerHeader = fileRequest.getCustomHeaders();
        JSONObject quickUploadBody = new JSONObject();
        try {
            quickUploadBody.put("sign", fileRequest.getSign());
            quickUploadBody.put("quick_upload_md5", fileRequest.getQuickUploadMd5());
            quickUploadBody.put("quick_upload_crc64", fileRequest.getQuickUploadCrc64());
            quickUploadBody.put("create_media", true);
            quickUploadBody.put("content_type", fileRequest.getMediaType());
            //有file_name传入，用传入的 上传文件时设置的名字
            if (!TextUtils.isEmpty(fileRequest.getFileName())) {
                quickUploadBody.put("file_name", fileRequest.getFileName());
            } else {
                //管道上传不需要file_name这个参数
                if (uploadType != UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                    // Without a caller-given name, the name is the text after the last slash of
                    // the path; for example, /data/v/clip.mp4 gives clip.mp4. Pipeline uploads
                    // send no file_name in that case.
                    quickUploadBody.put("file_name", SafeIndexUtils.safeSubstring(filePath, SafeCollections.lastIndexOf(filePath, "/") + 1));
                }
            }

            // getExtraBodyParam yields an optional key and value chosen for this request and mode;
            // a null result adds nothing.
            Pair<String, String> mallIdPair = UrlSigner.getExtraBodyParam(fileRequest, uploadType);

            if (mallIdPair != null) {
                quickUploadBody.put(mallIdPair.first, mallIdPair.second);
            }

            // extra_params is sent only in the two video modes and only when present. It is put as
            // the value returned, whereas uploadFormFile sends its toString().
            if (uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD
                    || uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                if (fileRequest.getExtraParams() != null) {
                    quickUploadBody.put("extra_params", fileRequest.getExtraParams());
                }
            }

        } catch (JSONException e) {
            Logger2.e(TAG, "quickUpload JsonException: %s , return", e.getMessage());
            UploadError result = UploadError.Builder.create()
                    .code(8)
                    .message("QuickUpload JSONException").exception(e).build();
            return new Pair<>(null, result);
        }
        // The defaults go in first and the caller's custom headers after, so a custom header of
        // the same name, such as Content-Type, replaces the default.
        HashMap<String, String> quickUploadHeader = new HashMap<>();
        SafeCollections.safePut(quickUploadHeader, "access-control-request-method", "POST");
        SafeCollections.safePut(quickUploadHeader, "Content-Type", "application/json;charset=UTF-8");
        SafeCollections.safePut(quickUploadHeader, "Referer", "Android");
        if (customerHeader != null && !customerHeader.isEmpty()) {
            for (String key : customerHeader.keySet()) {
                SafeCollections.safePut(quickUploadHeader, key, SafeCollections.safeGet(customerHeader, key));
            }
        }

        // mallId holds the quick upload URL built from the request, and vrRouterHost holds the
        // replacement-map result for requestAddress.
        String mallId = UploadParamHelper.buildQuickUploadUrl(fileRequest);
        String vrRouterHost = UploadParamHelper.mapHost(getHostMap(), requestAddress);
        // Pre-resolving here depends on shouldPreResolve for the current try count, rather than on
        // fetchSignature's try count above 0 test. It also needs a mapped value that differs from
        // the host, with both non-empty.
        if (shouldPreResolve(fileRequest.getCurrentTryCount())
                && !TextUtils.equals(requestAddress, vrRouterHost)
                && !TextUtils.isEmpty(vrRouterHost)
                && !TextUtils.isEmpty(requestAddress)) {
            List<String> ipList = new ArrayList<>();
            ipList.add(vrRouterHost);
            preResolveIps = new HashMap<>(1);
            SafeCollections.safePut(preResolveIps, requestAddress, ipList);
        }
        quickUploadUrl = UrlSigner.appendCommonParams(mallId, fileRequest);
        quickUploadUrl = UrlSigner.appendQaParams(quickUploadUrl, fileRequest);
        Logger2.i(TAG, "quickUploadUrl: %s, quickUploadBody: %s,quickUploadHeaders: %s",
                quickUploadUrl, quickUploadBody.toString(), LogFormatter.format(quickUploadHeader));

        try {
            QuickCall quickUploadCall = QuickCall.ofBusiness(quickUploadUrl)
                    .preResolveIps(preResolveIps)
                    .headers(quickUploadHeader)
                    .postJson(quickUploadBody.toString())
                    .build();
            // A cancel seen here returns code 18 with the URL and any pre-resolve map; the finally
            // still clears the call even though it was never stored.
            if (fileRequest.isCanceled()) {
                UploadError result = UploadError.Builder.create().code(18)
                        .message("Task Is Canceled").url(quickUploadUrl).preResolveIps(preResolveIps).build();
                return new Pair<>(null, result);
            }
            //将当前 call 保存到 uploadRequest 中
            fileRequest.setCall(quickUploadCall);
            Logger2.i(TAG, "current call type is:" + fileRequest.callType);
            quickUploadResponse = quickUploadCall.execute(okhttp3.Response.class);
            okhttp3.Response rawResponse = quickUploadResponse != null ? (okhttp3.Response) quickUploadResponse.body() : null;
            responseStr = rawResponse != null ? rawResponse.toString() : "";
            // Failures of the call itself surface as IOException or JSONException; either is
            // turned into an error carrying the response code and error body when a wrapper
            // response exists.
            responseBodyStr = rawResponse != null && rawResponse.body() != null ? rawResponse.body().string() : "";

            Logger2.i(TAG, "quickUpload response string: %s, response body string: %s， errorBody string:%s",
                    responseStr, responseBodyStr, quickUploadResponse.errorBody());
            // An empty body skips parsing and leaves the URL empty, which fails with code 13
            // below. A non-empty body always overwrites the download URL and vid, with empty
            // strings for missing fields.
            if (!TextUtils.isEmpty(responseBodyStr)) {
                JSONObject resultObj = new JSONObject(responseBodyStr);
                quickUploadUrlFromOSS = resultObj.optString("url");
                String vid = resultObj.optString("vid");

                fileRequest.setDownloadUrl(quickUploadUrlFromOSS);
                fileRequest.setVid(vid);
            }
        } catch (IOException e) {
            Logger2.e(TAG, "QuickUpload throw IOException:" + e.getMessage()
                    + "&& response is:" + responseStr
                    + "&& response body string is:" + responseBodyStr);
            UploadError result = UploadError.Builder.create().code(7)
                    .message("QuickUpload IOException")
                    .responseCode(quickUploadResponse == null ? 0 : quickUploadResponse.code())
                    .errorBody(quickUploadResponse != null ? quickUploadResponse.errorBody() : "")
                    .exception(e).url(quickUploadUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, result);
        } catch (JSONException e) {
            Logger2.e(TAG, "QuickUpload parse response throw JSON exception: "
                    + e.getMessage() + "&& response is:" + responseStr
                    + "&& response body string is:" + responseBodyStr);
            UploadError result = UploadError.Builder.create().code(8)
                    .message("QuickUpload JSONException")
                    .responseCode(quickUploadResponse == null ? 0 : quickUploadResponse.code())
                    .errorBody(quickUploadResponse != null ? quickUploadResponse.errorBody() : "")
                    .exception(e).url(quickUploadUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, result);
        } finally {
            fileRequest.clearCall();
        }
        if (TextUtils.isEmpty(quickUploadUrlFromOSS)) {
            Logger2.i(TAG, "upload responseBody url is null && response string is:" + responseStr + "errorBody: " + quickUploadResponse.errorBody());
            UploadError result = UploadError.Builder.create().code(13)
                    .message("QuickUpload Fail")
                    .responseCode(quickUploadResponse == null ? 0 : quickUploadResponse.code())
                    .errorBody(quickUploadResponse != null ? (TextUtils.isEmpty(quickUploadResponse.errorBody()) ? responseBodyStr : quickUploadResponse.errorBody()) : "")
                    .url(quickUploadUrl)
                    .preResolveIps(preResolveIps).build();
            return new Pair<>(null, result);
        }
        // 上传完成后直接回调完整进度
        onProgress(fileRequest.getFileSize(), fileRequest.getFileSize(), fileRequest, true);

        // The forced progress call just above reports fileSize out of fileSize, bypassing the
        // clamp to total minus one that non-forced calls get.
        UploadError result = UploadError.Builder.create().code(0)
                .message("QuickUpload Success")
                .responseCode(quickUploadResponse == null ? 0 : quickUploadResponse.code())
                .url(quickUploadUrl).preResolveIps(preResolveIps).build();
        return new Pair<>(quickUploadUrlFromOSS, result);
    }

    /**
     * Sends the whole file in one multipart POST through the uploader, reports progress as it
     * goes, and returns the url from the JSON response. The uploader's execute is not inside a
     * try. Its failures are read from the UploadResponse: code 7 when its exception is an
     * IOException, else code 13.
     */
    @NonNull
    Pair<String, UploadError> uploadFormFile(@NonNull FileUploadRequest uploadRequest) {
        String pdnUploadResultUrl = "";
        String genUrl = "";
        String requestAddress = "";
        String filePath = "";
        String pdnUrl = "";
        String bodyString = "";
        String responseStr = "";
        HashMap<String, List<String>> preResolveIps = null;

        // Header order matters. The fixed multipart Content-Type goes in first and custom headers
        // may replace it. AccessToken, anti-token and User-Agent are put later, so they win over
        // custom headers with the same names.
        HashMap<String, String> uploadHeaders = new HashMap<>();
        //手动设置Content-Type
        SafeCollections.safePut(uploadHeaders, "Content-Type",
                "multipart/form-data; boundary=---011000010111000001101001");

        //添加客户header
        Map<String, String> headers = uploadRequest.getCustomHeaders();
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                SafeCollections.safePut(uploadHeaders, key, SafeCollections.safeGet(headers, key));
            }
        }

        // All form fields are strings. They are added in this order: the extra pair, ext_info as
        // JSON text, the auth field, video options, then filename. A later put replaces an earlier
        // one with the same key.
        HashMap<String, String> uploadBodyMap = new HashMap<>();
        Pair<String, String> mallIdPair = UrlSigner.getExtraBodyParam(uploadRequest, uploadType);
        if (mallIdPair != null) {
            SafeCollections.safePut(uploadBodyMap, mallIdPair.first, mallIdPair.second);
        }

        // Each ext_info entry is copied into a JSONObject. A JSONException from put, such as a
        // non-finite double value, ends the upload with code 8 before any network call.
        if (!EmptyCheck.isEmpty(uploadRequest.getExtInfo())) {//添加ext-info
            JSONObject jsonObject = new JSONObject();
            try {
                Set<String> keys = uploadRequest.getExtInfo().keySet();
                for (String key : keys) {
                    jsonObject.put(key, SafeCollections.safeGet(uploadRequest.getExtInfo(), key));
                }
            } catch (JSONException e) {
                Logger2.e(TAG, "Upload JsonException: %s , return.", e.getMessage());
                UploadError uploadResult = UploadError.Builder.create()
                        .code(8)
                        .message("File JSONException").exception(e).build();
                return new Pair<>(null, uploadResult);
            }
            SafeCollections.safePut(uploadBodyMap, "ext_info", jsonObject.toString());
        }

        //bucket 模式下使用 bucket_tag，否则使用 sign
        if (uploadRequest.isBucketMode()) {
            // Bucket mode authenticates with bucket_tag in the body plus an AccessToken header;
            // otherwise only the sign field is sent.
            SafeCollections.safePut(uploadBodyMap, "bucket_tag", uploadRequest.getBucket());
            SafeCollections.safePut(uploadHeaders, "AccessToken", uploadRequest.getAccessToken());
        } else {
            SafeCollections.safePut(uploadBodyMap, "sign", uploadRequest.getSign());
        }

        if (uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD
                || uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
            // Quick upload hints travel with the form upload only when the feature is enabled and
            // an MD5 is present. The CRC64 is sent as its decimal string.
            if (uploadRequest.isQuickUploadEnabled()
                    && !TextUtils.isEmpty(uploadRequest.getQuickUploadMd5())) {
                SafeCollections.safePut(uploadBodyMap, "enable_quick_upload", "true");
                SafeCollections.safePut(uploadBodyMap, "quick_upload_md5", uploadRequest.getQuickUploadMd5());
                SafeCollections.safePut(uploadBodyMap, "quick_upload_crc64", String.valueOf(uploadRequest.getQuickUploadCrc64()));
            }
            SafeCollections.safePut(uploadBodyMap, "create_media", "true");

            if (uploadRequest.getExtraParams() != null) {
                SafeCollections.safePut(uploadBodyMap, "extra_params", uploadRequest.getExtraParams().toString());
            }
        }
        // The upload URL comes from buildFormUploadUrl, while pdnUrl, the endpoint host, only keys
        // the pre-resolve map and pdnMallId is its mapped value.
        requestAddress = UploadParamHelper.buildFormUploadUrl(uploadRequest, uploadType);
        pdnUrl = UploadParamHelper.getRequestAddress(uploadRequest, uploadRequest.getEndpoint());
        String pdnMallId = UploadParamHelper.mapHost(getHostMap(), pdnUrl);


        // Pre-resolving is skipped when a wildcard host is used; that path relies on the Dns and
        // the custom host verifier passed to newCall below.
        if (shouldPreResolve(uploadRequest.getCurrentTryCount())
                && !TextUtils.equals(pdnMallId, pdnUrl)
                && !uploadRequest.useWildcardHost()
                && !TextUtils.isEmpty(pdnMallId)
                && !TextUtils.isEmpty(pdnUrl)) {
            List<String> ipList = new ArrayList<>();
            ipList.add(pdnMallId);
            preResolveIps = new HashMap<>(1);
            SafeCollections.safePut(preResolveIps, pdnUrl, ipList);
        }

        genUrl = UrlSigner.appendCommonParams(requestAddress, uploadRequest);
        genUrl = UrlSigner.appendQaParams(genUrl, uploadRequest);
        // The anti token is derived from the final URL, so it has to be computed after the common
        // and QA parameters are appended. It is sent only when non-empty.
        String userToken = UrlSigner.getAntiToken(uploadRequest, genUrl);

        if (!TextUtils.isEmpty(userToken)) {
            SafeCollections.safePut(uploadHeaders, "anti-token", userToken);
        }
        SafeCollections.safePut(uploadHeaders, "User-Agent", UrlSigner.getUserAgent());

        // Same file name rule as quickUpload, except that the pipeline mode also gets the derived
        // name here.
        filePath = uploadRequest.getFilePath();
        //有file_name传入，用传入的 上传文件时设置的名字
        if (!TextUtils.isEmpty(uploadRequest.getFileName())) {
            SafeCollections.safePut(uploadBodyMap, "filename", uploadRequest.getFileName());
        } else {
            SafeCollections.safePut(uploadBodyMap, "filename", SafeIndexUtils.safeSubstring(filePath, SafeCollections.lastIndexOf(filePath, "/") + 1));
        }
        Logger2.i(TAG, "uploadUrl: %s, uploadHeaders:%s, uploadBodyMap:%s",
                genUrl, LogFormatter.format(uploadHeaders), uploadBodyMap);
        // The file is attached by path: file names the form field and path, and fileData passes
        // the path with a null byte array, so this method reads no file bytes into memory itself.
        Multipart multipart = Multipart.Builder.create()
                .mediaType(uploadRequest.getMediaType())
                .file("file", filePath)
                .headers(uploadHeaders)
                .params(uploadBodyMap)
                .fileData(filePath, null)
                .url(genUrl)
                .preResolveIps(preResolveIps)
                .build();
        // tagMap is null when unboxLong gives a speed limit of 0 or below. Otherwise it carries
        // the limit as a decimal string; for example, a limit of 51200 gives {speedLimit:
        // "51200"}.
        HashMap<String, String> tagMap = new HashMap<>();
        if (NullUnboxGuard.unboxLong(uploadRequest.getSpeedLimit()) <= 0) {
            tagMap = null;
        } else {
            SafeCollections.safePut((Map) tagMap, "speedLimit", (Object) String.valueOf(uploadRequest.getSpeedLimit()));
        }

        UploadRequest.TaskState taskState = uploadRequest.getTaskState();
        if (taskState != null) {
            taskState.uploadUrl = genUrl;
        }
        UploadCall<UploadResponse> call;
        // A wildcard host gets a host name verifier built for a wildcard pattern. Both branches
        // pass the service's shared Dns and the tag map.
        if (uploadRequest.useWildcardHost()) {
            call = UploaderFactory.getUploader().newCall(multipart,
                    UrlSigner.createHostVerifier("*.pinduoduo.com"),
                    GalerieService.getInstance().getDns(), tagMap);
        } else {
            call = UploaderFactory.getUploader().newCall(multipart, GalerieService.getInstance().getDns(), tagMap);
        }

        // The cancel check comes after the call is built but before setCall, so a canceled task
        // never stores or runs it. There is no try/finally here; clearCall runs only once execute
        // has returned.
        if (uploadRequest.isCanceled()) {
            UploadError uploadResult = UploadError.Builder.create().code(18)
                    .message("Task Is Canceled").url(genUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadResult);
        }
        //将当前 call 保存到 uploadRequest 中
        uploadRequest.setCall(call);
        Logger2.i(TAG, "current call type is:" + uploadRequest.callType);

        // Uploader progress is rescaled by convertProgress to the file size before being passed
        // on. The listener call is non-forced, so it is clamped below the total and never moves
        // backwards.
        UploadResponse uploadCallBack = call.execute(new ProgressCallback<UploadResponse>() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                long trunkProgress = UrlSigner.convertProgress(currentSize, totalSize,
                        uploadRequest.getFileSize()); //转换为文件总大小下的进度
                Logger2.d(TAG, "upload file origin progress/total: " + currentSize + "/" + totalSize
                        + " realCallback progress/total: " + trunkProgress + "/" + uploadRequest.getFileSize());

                BaseUploadTask.this.onProgress(trunkProgress, uploadRequest.getFileSize(), uploadRequest, false);
            }
        });
        uploadRequest.clearCall();
        // On a 424 status, the service's current access token is fetched and stored on the request
        // when it is non-empty and differs. Later requests built from this request then carry the
        // new AccessToken header; this response is still judged by its body below.
        if (uploadCallBack.getStatusCode() == 424) {
            String newToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(newToken) && !TextUtils.equals(uploadRequest.getAccessToken(), newToken)) {
                Logger2.i(TAG, "response code 424, fresh new token:" + LogFormatter.format(newToken));
                uploadRequest.setAccessToken(newToken);
            }
        }
        responseStr = uploadCallBack != null ? uploadCallBack.toString() : "";
        bodyString = uploadCallBack != null && uploadCallBack.getBody() != null ? uploadCallBack.getBody() : "";

        Logger2.i(TAG, "get upload response string is: %s, get upload response body string is%s", responseStr, bodyString);

        // Only parsing can throw here. vid is read only in plain video mode, while the download
        // URL is stored for every mode whenever the body parses.
        try {
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject jsonObject = new JSONObject(bodyString);
                pdnUploadResultUrl = jsonObject.optString("url");
                if (uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD) {
                    String vid = jsonObject.optString("vid");
                    uploadRequest.setVid(vid);
                }
                uploadRequest.setDownloadUrl(pdnUploadResultUrl);
            }
        } catch (JSONException e) {
            Logger2.e(TAG, "File JsonException: " + e.getMessage() + "&& response string is:" + responseStr);
            UploadError uploadResult = UploadError.Builder.create()
                    .code(8)
                    .message("File JSONException").responseCode(uploadCallBack.getResponseCode())
                    .errorBody(uploadCallBack.getBody()).exception(e).url(genUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadResult);
        }

        // An empty url, whether from an empty body or a missing field, counts as failure; the
        // uploader's exception type then picks code 7 or 13.
        if (TextUtils.isEmpty(pdnUploadResultUrl)) {
            int resultCode;
            String errorMsg;
            if (uploadCallBack.getException() instanceof IOException) {
                resultCode = 7;
                errorMsg = "File IOException";
            } else {
                resultCode = 13;
                errorMsg = "File Fail";
            }
            Logger2.i(TAG, "upload responseBody url is null && response string is:" + responseStr);
            UploadError uploadResult
                    = UploadError.Builder.create().code(resultCode)
                    .message(errorMsg).responseCode(uploadCallBack.getResponseCode()).errorBody(uploadCallBack.getBody())
                    .exception(uploadCallBack.getException()).url(genUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadResult);
        }
        // 上传完成后直接回调完整进度
        onProgress(uploadRequest.getFileSize(), uploadRequest.getFileSize(), uploadRequest, true);

        // The success result still carries the uploader's response code and any exception it
        // recorded, under code 0.
        UploadError result = UploadError.Builder.create().code(0)
                .message("File Upload Success").responseCode(uploadCallBack.getResponseCode())
                .exception(uploadCallBack.getException()).url(genUrl).preResolveIps(preResolveIps).build();
        return new Pair<>(pdnUploadResultUrl, result);
    }

    /**
     * 大文件分片上传初始化
     */
    @NonNull
    Pair<String, UploadError> initSplitUpload(@NonNull FileUploadRequest uploadRequest) {
        // Opens a split upload and, on success, goes straight on to the parts: pipelineUpload for
        // the pipeline mode, uploadBigFile for the rest. Its returned Pair is therefore the
        // outcome of the whole split upload. Init counts as successful when bucket or video modes
        // get a non-empty split sign, or when other modes get success:true.
        String initResUrl = "";
        boolean initResult = false;
        String bodyString = "";
        Response response = null;
        String pdnSignature = "";
        HashMap<String, List<String>> preResolveIps = null;

        String filePath = uploadRequest.getFilePath();

        // requestAddress only keys the pre-resolve map; the init URL itself comes from
        // buildSplitInitUrl.
        String requestAddress = UploadParamHelper.getRequestAddress(uploadRequest, uploadRequest.getEndpoint());
        uploadRequest.getFileLength();

        Map<String, String> headers = uploadRequest.getCustomHeaders();
        JSONObject uploadInitBody = new JSONObject();
        // The body has three shapes. Bucket mode sends bucket_tag and the media type. Video modes
        // send sign, create_media, a fixed video/mp4 type and optional quick upload hints. Other
        // modes send upload_sign and the media type. File name, the extra pair and ext_info are
        // added for every shape.
        try {
            //bucket 模式下使用 bucket_tag
            if (uploadRequest.isBucketMode()) {
                uploadInitBody.put("bucket_tag", uploadRequest.getBucket());
                uploadInitBody.put("content_type", uploadRequest.getMediaType());
            } else {
                //此标记说明是视频上传
                if (uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD
                        || uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                    if (uploadRequest.isQuickUploadEnabled()
                            && !TextUtils.isEmpty(uploadRequest.getQuickUploadMd5())) {
                        uploadInitBody.put("enable_quick_upload", "true");
                        uploadInitBody.put("quick_upload_md5", uploadRequest.getQuickUploadMd5());
                        uploadInitBody.put("quick_upload_crc64", String.valueOf(uploadRequest.getQuickUploadCrc64()));
                    }
                    uploadInitBody.put("sign", uploadRequest.getSign());
                    uploadInitBody.put("create_media", "true");
                    uploadInitBody.put("content_type", "video/mp4");
                    // Pipeline mode adds huge_part only when the config enables it. It always
                    // sends boost_handling_type as a string, defaulting to "1" when the request
                    // has no boost handling set.
                    if (uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                        if (GalerieUploadConfig.getInstance().isHugePartEnabled()) {
                            uploadInitBody.put("huge_part", true);
                        }
                        uploadInitBody.put("boost_handling_type", "" + (uploadRequest.getBoostHandling() != null ? uploadRequest.getBoostHandling().getValue() : 1));
                    }
                } else {
                    uploadInitBody.put("upload_sign", uploadRequest.getSign());
                    uploadInitBody.put("content_type", uploadRequest.getMediaType());
                }
            }
            //有file_name传入，用传入的 上传文件时设置的名字
            if (!TextUtils.isEmpty(uploadRequest.getFileName())) {
                uploadInitBody.put("file_name", uploadRequest.getFileName());
            } else {
                //管道上传不需要file_name这个参数
                if (uploadType != UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                    uploadInitBody.put("file_name", SafeIndexUtils.safeSubstring(filePath, SafeCollections.lastIndexOf(filePath, "/") + 1));
                }
            }
            Pair<String, String> mallIdPair = UrlSigner.getExtraBodyParam(uploadRequest, uploadType);
            if (mallIdPair != null) {
                uploadInitBody.put(mallIdPair.first, mallIdPair.second);
            }
            // Here ext_info is nested as a JSON object, while uploadFormFile sends it as a
            // serialized string field.
            if (!EmptyCheck.isEmpty(uploadRequest.getExtInfo())) {
                JSONObject jsonObject = new JSONObject();
                Set<String> keys = uploadRequest.getExtInfo().keySet();
                for (String key : keys) {
                    jsonObject.put(key, SafeCollections.safeGet(uploadRequest.getExtInfo(), key));
                }
                uploadInitBody.put("ext_info", jsonObject);
            }
        } catch (JSONException e) {
            Logger2.e(TAG, "splitUpload JsonException: %s , return", e.getMessage());
            UploadError result = UploadError.Builder.create()
                    .code(8)
                    .message("Big File Init JSONException").exception(e).build();
            return new Pair<>(null, result);
        }

        HashMap<String, String> uploadInitHeaders = new HashMap<>();
        SafeCollections.safePut(uploadInitHeaders, "access-control-request-method",
                "POST");
        // The JSON content-type header is put only for non-video modes. Custom headers are copied
        // last, so here they override the defaults and AccessToken too, unlike in uploadFormFile.
        if (uploadType != UploadTaskType.UploadMode.VIDEO_UPLOAD
                && uploadType != UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
            SafeCollections.safePut(uploadInitHeaders, "content-type",
                    "application/json");
        }

        //bucket 模式下添加 AccessToken
        if (uploadRequest.isBucketMode()) {
            SafeCollections.safePut(uploadInitHeaders, "AccessToken", uploadRequest.getAccessToken());
        }

        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                SafeCollections.safePut(uploadInitHeaders, key, SafeCollections.safeGet(headers, key));
            }
        }

        String mallId = UploadParamHelper.buildSplitInitUrl(uploadRequest, uploadType);
        String vrRouterHost = UploadParamHelper.mapHost(getHostMap(), requestAddress);
        if (shouldPreResolve(uploadRequest.getCurrentTryCount())
                && !TextUtils.equals(requestAddress, vrRouterHost)
                && !TextUtils.isEmpty(vrRouterHost)
                && !TextUtils.isEmpty(requestAddress)) {
            List<String> ipList = new ArrayList<>();
            ipList.add(vrRouterHost);
            preResolveIps = new HashMap<>(1);
            SafeCollections.safePut(preResolveIps, requestAddress, ipList);
        }
        String uploadInitUrl = UrlSigner.appendCommonParams(mallId, uploadRequest);
        uploadInitUrl = UrlSigner.appendQaParams(uploadInitUrl, uploadRequest);
        Logger2.i(TAG, "uploadInitUrl: %s, uploadInitBody: %s, uploadInitHeaders: %s",
                uploadInitUrl, uploadInitBody.toString(),
                LogFormatter.format(uploadInitHeaders));

        try {
            // Same cancel-then-store order as the other QuickCall steps: code 18 on cancel, and
            // clearCall in the finally on every exit.
            QuickCall call = QuickCall.ofBusiness(uploadInitUrl)
                    .preResolveIps(preResolveIps)
                    .headers(uploadInitHeaders)
                    .postJson(uploadInitBody.toString())
                    .build();
            //判断当前任务是否被取消
            if (uploadRequest.isCanceled()) {
                UploadError uploadResult = UploadError.Builder.create().code(18)
                        .message("Task Is Canceled").url(uploadInitUrl).preResolveIps(preResolveIps).build();
                return new Pair<>(null, uploadResult);
            }
            //将当前 call 保存到 uploadRequest 中
            uploadRequest.setCall(call);
            Logger2.i(TAG, "current call type is:" + uploadRequest.callType);

            response = call.execute(okhttp3.Response.class);
            okhttp3.Response rawResponse = response != null ? (okhttp3.Response) response.body() : null;
            initResUrl = rawResponse != null ? rawResponse.toString() : "";
            bodyString = rawResponse != null && rawResponse.body() != null ? rawResponse.body().string() : "";

            Logger2.i(TAG, "splitInit response string: %s, response body string: %s", initResUrl, bodyString);
            // Bucket and video modes read sign and store it as the split sign that the later part
            // and complete calls send. Other modes read only the success flag. An empty body
            // leaves both unset and fails with code 15.
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject splitInitJson = new JSONObject(bodyString);
                //视频小视频都走这个逻辑
                if (uploadRequest.isBucketMode()
                        || uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD
                        || uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                    pdnSignature = splitInitJson.optString("sign", "");
                    uploadRequest.setSplitSign(pdnSignature);
                } else {
                    initResult = splitInitJson.optBoolean("success", false);
                }
            }
        } catch (IOException e) {
            Logger2.e(TAG, "uploadInit throw IOException:" + e.getMessage() + "&& response is:" + initResUrl
                    + "&& response body string is:" + bodyString);
            UploadError result = UploadError.Builder.create().code(7)
                    .message("Big File Init IOException")
                    .responseCode(response == null ? 0 : response.code())
                    .errorBody(response != null ? response.errorBody() : "")
                    .exception(e).url(uploadInitUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, result);
        } catch (JSONException e) {
            Logger2.e(TAG, "splitInit parse response throw JSON exception: " + e.getMessage() + "&& response is:" + initResUrl
                    + "&& response body string is:" + bodyString);
            UploadError result = UploadError.Builder.create().code(8)
                    .message("Big File Init JSONException")
                    .responseCode(response == null ? 0 : response.code())
                    .errorBody(response != null ? response.errorBody() : "")
                    .exception(e).url(uploadInitUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, result);
        } finally {
            uploadRequest.clearCall();
        }
        // Failure needs both signals to be absent, so for the upload_sign mode a true success flag
        // alone is enough to continue.
        if (!initResult && TextUtils.isEmpty(pdnSignature)) {
            Logger2.i(TAG, "splitInit response fail && response is:" + initResUrl
                    + "&& response body string is:" + bodyString);
            UploadError uploadResult = UploadError.Builder.create().code(15)
                    .message("Big File Init Fail").responseCode(response == null ? 0 : response.code())
                    .errorBody(response != null ? (TextUtils.isEmpty(response.errorBody()) ? bodyString : response.errorBody()) : "")
                    .url(uploadInitUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadResult);
        }

        //记录断点续传信息
        if (uploadRequest.isBreakPointEnabled()) {
            // A successful init resets the breakpoint record held on the request: the endpoint
            // (only when set), the new split sign, the creation time, whether this run may go
            // parallel, uploaded part index 0, an empty set of uploaded parts, the file size and
            // the file's last-modified time. It is not saved to the store here; uploadBigFile
            // saves it after each serial part.
            Logger2.i(TAG, "upload init breakPoint :%s", uploadRequest.getBreakPointKey());
            BreakPointInfo breakPointInfo = uploadRequest.getBreakPointInfo();
            if (!TextUtils.isEmpty(uploadRequest.getEndpoint())) {
                breakPointInfo.setEndpoint(uploadRequest.getEndpoint());
            }
            breakPointInfo.setSign(uploadRequest.getSplitSign());
            breakPointInfo.setCreateTime(System.currentTimeMillis());
            breakPointInfo.setParallel(uploadRequest.isParallelEnabled() && isParallelUploadEnabled());
            breakPointInfo.setUploadedPartIndex(0);
            breakPointInfo.setUploadedParts(new CopyOnWriteArraySet<>());
            breakPointInfo.setFileSize(uploadRequest.getFileSize());
            breakPointInfo.setLastModified(new File(uploadRequest.getFilePath()).lastModified());
        }

        Logger2.i(TAG, "upload init success");
        //管道上传走管道流程
        if (uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
            return pipelineUpload(uploadRequest);
        } else {
            return uploadBigFile(uploadRequest);
        }
    }

    /**
     * 大文件分片上传
     */
    @NonNull
    Pair<String, UploadError> uploadBigFile(@NonNull final FileUploadRequest uploadRequest) {
        // Uploads the file in partSize pieces, numbered from 1. It uses either up to three pooled
        // parallel tasks awaited on a latch, or a serial loop on this thread, and then calls
        // completeSplitUpload.
        uploadRequest.getFileUploadListener();
        //视频源文件路径
        final String filePath = uploadRequest.getFilePath();
        File file = new File(filePath);
        long totalSize = uploadRequest.getFileSize();

        String fileFullName = null;
        // fileFullName follows the same rule as the other steps: the caller's name, else the text
        // after the last slash of the path.
        if (!TextUtils.isEmpty(uploadRequest.getFileName())) {
            fileFullName = uploadRequest.getFileName();
        } else {
            fileFullName = SafeIndexUtils.safeSubstring(filePath, SafeCollections.lastIndexOf(filePath, "/") + 1);
        }
        //按照partsize分片的份数
        int partNum = (int) (1 + (totalSize - 1) / partSize);
        uploadRequest.setPartNum(partNum);
        //源文件读取流
        FileInputStream bufferInputStream;
        try {
            // The stream opened here is closed in the finally of whichever branch runs. The
            // parallel branch hands it to ParallelUploadContext instead of reading it here.
            bufferInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger2.e(TAG, "uploadBody, file not found exception: %s , return", e.getMessage());
            UploadError result = UploadError.Builder.create().code(1)
                    .message("File Not Exist")
                    .exception(e).build();
            return new Pair<>(null, result);
        }

        // The memory budget is free heap divided by part size; for example, 40 MB free with 8 MB
        // parts gives 5. It is stored on the request, and parallel mode needs it above 3.
        long memorySize = Runtime.getRuntime().freeMemory();
        int maxParallelNum = (int) (memorySize / partSize);
        uploadRequest.setMaxParallelNum(maxParallelNum);
        Logger2.i(TAG, "memorySize: %d, maxParallelNum:%d", memorySize, maxParallelNum);
        // Parallel mode needs all of these: the request allows it, no speed limit, the config
        // allows it, a budget above 3 parts, and a free slot from the thread manager.
        // tryAcquireSlot is last in the && chain, so a slot is taken only when the other checks
        // pass, and the parallel branch's finally releases it.
        boolean isRunParallelPartTask = false;
        //是否开启并行分片上传
        if (uploadRequest.isParallelEnabled() && NullUnboxGuard.unboxLong(uploadRequest.getSpeedLimit()) <= 0
                && isParallelUploadEnabled() && maxParallelNum > 3 && GalerieThreadManager.getInstance().tryAcquireSlot()) {
            isRunParallelPartTask = true;
        }
        Logger2.i(TAG, "isRunParallelPartTask: %b", isRunParallelPartTask);
        // 并发分片上传
        if (isRunParallelPartTask) {
            Logger2.i(TAG, "parallel, uploadBody.start, partNum: %s", partNum);
            // A fresh latch of count 1 is set on the request before any task is submitted, and
            // this thread then waits on it. Nothing in this method counts it down.
            uploadRequest.setLatch(new CountDownLatch(1));
            ParallelUploadContext uploadContext = new ParallelUploadContext(uploadRequest, bufferInputStream, uploadType, partSize);
            uploadRequest.setParallelRunning(true);
            //创建任务，并添加到线程池，等待被调度执行。
            for (int i = 0; i < Math.min(partNum, 3); i++) {
                ParallelPartTask parallelPartTask = new ParallelPartTask(uploadRequest, uploadContext, uploadType);
                GalerieThreadManager.getInstance().executeParallelPart(parallelPartTask);
            }
            boolean result = false;
            try {
                //等待分片任务执行完成
                result = uploadRequest.getLatch().await(3600000L, TimeUnit.MILLISECONDS);
                // The wait lasts at most 3,600,000 ms, one hour. A timeout is turned into an
                // exception so that it shares the interrupt path: abortParallel is called and code
                // 25 is returned.
                if (!result) {
                    throw new Exception("latch wait too long");
                }
            } catch (Exception e) {
                uploadRequest.abortParallel();
                Logger2.i(TAG, "latch exception", e.toString());
                UploadError uploadError = UploadError.Builder.create()
                        .code(25)
                        .message("Parallel Latch Exception")
                        .exception(e).build();
                return new Pair<>(null, uploadError);

            } finally {
                // Runs on success, timeout and interrupt alike, so the parallel slot taken by
                // tryAcquireSlot() is always handed back and the shared stream is always
                // closed.
                GalerieThreadManager.getInstance().releaseSlot();
                try {
                    bufferInputStream.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
            Logger2.i(TAG, "parallel uploadBody end, count down");
            // An error is returned only when the context is marked failed and holds an error.
            // Otherwise, including a failed flag with no error, the split upload goes on to
            // complete.
            if (uploadContext.isFailed() && uploadContext.getError() != null) {
                Logger2.i(TAG, "parallel uploadBody failed, return error");
                return new Pair<>(null, uploadContext.getError());
            } else {
                Logger2.i(TAG, "parallel uploadBody success, just complete");
                return completeSplitUpload(uploadRequest);
            }
        } else {
            try {
                Logger2.i(TAG, "no parallel, uploadBody.start, partNum: %s", partNum);
                // partIndex is raised at the top of each pass, so it runs 1 to partNum, and the
                // continue for skipped parts cannot loop forever.
                int partIndex = 0;
                long currentLoadSize = 0;
                byte[] buffer = null;
                FileRange range = null;
                while (partIndex < partNum) {
                    partIndex++;
                    // partSize指每段大小, 如果该段是最后一段且小于partSize, 则以实际大小为准
                    int buffLen = 0;
                    // With the custom input stream model and no speed limit, each part is
                    // described as a FileRange (path, index, length, read size, byte offset)
                    // instead of being read here, so buffer stays null. The offset is computed in
                    // long: part 3 with 1,000-byte parts starts at 2,000, and large files avoid
                    // int overflow.
                    if (GalerieUploadConfig.getInstance().isEnableCustomInputStreamModel() && uploadRequest.getSpeedLimit() <= 0) {
                        if (partIndex != partNum) {
                            buffLen = partSize;
                        } else {
                            // The last part takes what is left; for example, totalSize 2,500,
                            // partSize 1,000 and partIndex 3 give 2,500 - 2 × 1,000 = 500.
                            buffLen = (int) (totalSize - (long) (partIndex - 1) * partSize);
                        }

                        range = new FileRange.Builder().filePath(uploadRequest.getFilePath()).partIndex(partIndex).length(buffLen)
                                .bufferSize((int) GalerieUploadConfig.getInstance().getInputStreamReadSize()).offset((partIndex - 1) * (long) partSize).build();
                    } else {
                        // Otherwise the next partSize bytes are read into a new buffer, which
                        // copyOf trims when fewer come back; a 500-byte tail gives a 500-byte
                        // array. This read happens before the breakpoint skip below, so skipped
                        // parts still move the stream forward to the next part's bytes.
                        buffer = new byte[partSize];
                        buffLen = bufferInputStream.read(buffer, 0, partSize);
                        if (buffLen > 0 && buffLen != partSize) {
                            buffer = Arrays.copyOf(buffer, buffLen);
                        }
                    }

                    Logger2.i(TAG, "buffer length: %d, partIndex: %d", buffLen, partIndex);

                    // On a breakpoint resume, parts up to the saved index are not sent: their
                    // length is added to the progress and to the request's uploaded size. With a
                    // saved index of 2, parts 1 and 2 are skipped and part 3 is the first
                    // uploaded.
                    if (uploadRequest.isBreakPointResume() && uploadRequest.getBreakPointInfo().getUploadedPartIndex() >= partIndex) {
                        currentLoadSize += buffLen;
                        onProgress(currentLoadSize, totalSize, uploadRequest, false);
                        uploadRequest.addUploadedSize(buffLen);
                        Logger2.i(TAG, "serial use break point, skip part:%d", partIndex);
                        continue;
                    }

                    //上传当前分片，得到上传结果
                    Pair<Boolean, UploadError> baseResultPair = uploadPart(buffer, range, fileFullName, partIndex,
                            uploadRequest, partNum, buffLen);
                    // Retries the same part until it succeeds. The limit is the request's part try
                    // count, which is shared by all parts and never reset here, so retries used on
                    // one part reduce those left for later ones. A cancel also ends the loop,
                    // returning the last part error.
                    while (!baseResultPair.first) {
                        // 这里失败时只增加分片的try次数,不重置分片的失败次数，所有的分片总的try次数超过最大次数，直接返回失败
                        if (uploadRequest.getPartTryCount() >= uploadRequest.getMaxPartTryCount() || uploadRequest.isCanceled()) {
                            Logger2.e(TAG, "uploadBody fail, return.");
                            return new Pair<>(null, baseResultPair.second);
                        }
                        uploadRequest.increasePartTryCount();
                        uploadRequest.setCurrentPartIndex(partIndex);
                        Logger2.i(TAG, "big part retry count is:" + uploadRequest.getPartTryCount());

                        // In range mode a fresh FileRange with the same offset and length is built
                        // for each retry; in buffer mode the same byte array is sent again.
                        // setCurrentPartIndex records which part is being retried.
                        if (GalerieUploadConfig.getInstance().isEnableCustomInputStreamModel() && uploadRequest.getSpeedLimit() <= 0) {
                            range = new FileRange.Builder().filePath(uploadRequest.getFilePath()).partIndex(partIndex).length(buffLen)
                                    .bufferSize((int) GalerieUploadConfig.getInstance().getInputStreamReadSize()).offset((partIndex - 1) * (long) partSize).build();
                        }
                        baseResultPair = uploadPart(buffer, range, fileFullName, partIndex,
                                uploadRequest, partNum, buffLen);
                    }
                    // After each part succeeds, the breakpoint index is raised and saved to the
                    // store, so a later resume skips everything up to and including this part.
                    if (uploadRequest.isBreakPointEnabled()) {
                        uploadRequest.getBreakPointInfo().setUploadedPartIndex(partIndex);
                        BreakPointStore.getInstance().save(uploadRequest.getBreakPointKey(), uploadRequest.getBreakPointInfo());
                    }
                    // currentLoadSize feeds progress only for skipped parts; progress for sent
                    // parts comes from uploadPart's callback.
                    currentLoadSize += buffLen;
                }
            } catch (IOException e) {
                // Only opening or reading the stream can throw IOException here. It ends the whole
                // upload with code 7, while part network failures come back inside uploadPart's
                // Pair.
                Logger2.e(TAG, "uploadBody throw IOException: %s , return.", e.getMessage());
                UploadError result = UploadError.Builder.create().code(7)
                        .message("Big File Part IOException")
                        .exception(e).build();
                return new Pair<>(null, result);
            } finally {
                //关闭流
                try {
                    bufferInputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            Logger2.i(TAG, "uploadBody.success");
            return completeSplitUpload(uploadRequest);
        }
    }

    /**
     * 大文件分片上传单片
     */
    @NonNull
    Pair<Boolean, UploadError> uploadPart(@Nullable byte[] buffer, @Nullable FileRange range,
                                          @NonNull String fileFullName, final int partIndex, final FileUploadRequest uploadRequest, int partNum,
                                          final int partLength) {
        // Sends one part and returns (true, defaultResult) when the server confirms this part
        // number, or (false, error) for the caller's retry loop. The content comes from the byte
        // array or from the FileRange, whichever the caller filled.
        String uploadPartResUrl = "";
        String bodyString = "";
        HashMap<String, List<String>> preResolveIps = null;

        // 1,设置请求头
        HashMap<String, String> uploadPartHeaders = new HashMap<>();
        // A caller-set user agent is used as is. Otherwise UrlSigner's default is put after the
        // anti token.
        String customUa = uploadRequest.getUserAgent();
        if (!TextUtils.isEmpty(customUa)) {
            SafeCollections.safePut(uploadPartHeaders, "User-Agent", customUa);
        }

        String url;
        String requestAddress = UploadParamHelper.getRequestAddress(uploadRequest, uploadRequest.getEndpoint());
        String vrRouterHost = UploadParamHelper.mapHost(getHostMap(), requestAddress);
        // Both branches build the same part URL. The condition only decides whether the mapped
        // host is pinned as a pre-resolved address; this is skipped for wildcard hosts and when
        // the map returns the same host.
        if (shouldPreResolve(uploadRequest.getCurrentTryCount())
                && !TextUtils.equals(requestAddress, vrRouterHost) && !uploadRequest.useWildcardHost()) {
            url = UploadParamHelper.buildSplitPartUrl(uploadRequest, uploadType);
            if (!TextUtils.isEmpty(vrRouterHost) && !TextUtils.isEmpty(requestAddress)) {
                List<String> ipList = new ArrayList<>();
                ipList.add(vrRouterHost);
                preResolveIps = new HashMap<>(1);
                SafeCollections.safePut(preResolveIps, requestAddress, ipList);
            }
        } else {
            url = UploadParamHelper.buildSplitPartUrl(uploadRequest, uploadType);
        }

        SafeCollections.safePut(uploadPartHeaders, "Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        url = UrlSigner.appendCommonParams(url, uploadRequest);
        url = UrlSigner.appendQaParams(url, uploadRequest);
        // The anti token is taken from the final URL with its query parameters, so it must follow
        // the two append calls.
        String userToken = UrlSigner.getAntiToken(uploadRequest, url);
        if (!TextUtils.isEmpty(userToken)) {
            SafeCollections.safePut(uploadPartHeaders, "anti-token", userToken);
        }

        SafeCollections.safePut(uploadPartHeaders, "User-Agent", TextUtils.isEmpty(customUa) ? UrlSigner.getUserAgent() : customUa);
        //2,设置请求体
        HashMap<String, String> params = new HashMap<>();

        Multipart multipart;
        // There are two body layouts. Non-bucket, non-video uploads send upload_sign,
        // total_part_num and part_num1 with file field part_file1. Bucket and video modes send the
        // split sign from init as sign, plus part_num and field part_file.
        boolean isReportWithEndpoint = uploadRequest.isBucketMode();
        if (!isReportWithEndpoint && uploadType != UploadTaskType.UploadMode.VIDEO_UPLOAD
                && uploadType != UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
            //分段上传签名
            SafeCollections.safePut((Map) params, "upload_sign", (Object) uploadRequest.getSign());
            //添加分段的总数
            SafeCollections.safePut((Map) params, "total_part_num", (Object) ("" + partNum));
            //分段号
            SafeCollections.safePut((Map) params, "part_num1", (Object) ("" + partIndex));
            multipart = Multipart.Builder.create()
                    .mediaType(uploadRequest.getMediaType())
                    .fileData("", buffer)
                    .file("part_file1", fileFullName)
                    .headers(uploadPartHeaders)
                    .params(params)
                    .url(url)
                    .preResolveIps(preResolveIps)
                    .range(range)
                    .build();
        } else {
            //分段上传签名
            SafeCollections.safePut((Map) params, "sign", (Object) uploadRequest.getSplitSign());
            //分段号
            SafeCollections.safePut((Map) params, "part_num", (Object) ("" + partIndex));
            multipart = Multipart.Builder.create()
                    .mediaType(uploadRequest.getMediaType())
                    .fileData("", buffer)
                    .file("part_file", fileFullName)
                    .headers(uploadPartHeaders)
                    .params(params)
                    .url(url)
                    .preResolveIps(preResolveIps)
                    .range(range)
                    .build();
        }

        Logger2.i(TAG, "uploadPartUrl: %s, uploadPartHeaders: %s, bodyMap: %s", url, LogFormatter.format(uploadPartHeaders), params.toString());

        // Same speed limit tag as the form upload: null without a limit, else the limit as a
        // decimal string.
        HashMap<String, String> tagMap = new HashMap<>();
        if (NullUnboxGuard.unboxLong(uploadRequest.getSpeedLimit()) <= 0) {
            tagMap = null;
        } else {
            SafeCollections.safePut((Map) tagMap, "speedLimit", (Object) String.valueOf(uploadRequest.getSpeedLimit()));
        }
        //3,调用上传接口获取结果
        //判断当前任务是否被取消
        if (uploadRequest.isCanceled()) {
            Logger2.e(TAG, "Task Is Canceled");
            UploadError uploadResult = UploadError.Builder.create().code(18)
                    .message("Task Is Canceled").url(url).preResolveIps(preResolveIps).build();
            return new Pair<>(false, uploadResult);
        }
        UploadRequest.TaskState taskState = uploadRequest.getTaskState();
        if (taskState != null) {
            taskState.uploadUrl = url;
        }

        UploadCall<UploadResponse> gmCall;
        if (uploadRequest.useWildcardHost()) {
            gmCall = UploaderFactory.getUploader().newCall(multipart,
                    UrlSigner.createHostVerifier("*.pinduoduo.com"),
                    GalerieService.getInstance().getDns(), tagMap);
        } else {
            gmCall = UploaderFactory.getUploader().newCall(multipart, GalerieService.getInstance().getDns(), tagMap);
        }

        // The call is stored right before the blocking execute and cleared right after it returns;
        // this method has no finally around it.
        uploadRequest.setCall(gmCall);
        // progressMap keeps, per part, the bytes last reported, and only the increase is added to
        // the request total. A report goes out when the increase is over 1% of the file size, or
        // when the part has finished and grown. For a 10,000-byte file (threshold 100) and a
        // 1,000-byte part: 150 is reported, 220 held back (+70), 260 reported (+110), then 1,000.
        UploadResponse uploadCallBack = gmCall.execute(new ProgressCallback<UploadResponse>() {
            @Override
            public void onProgress(long currentSize, long totalSize) {

                long trunkProgress = UrlSigner.convertProgress(currentSize, totalSize, partLength);//转换为分片的真实进度
                // Handle progress changed
                Map<Integer, Long> progressMap = uploadRequest.getPartProgressMap();
                if (progressMap.containsKey(partIndex)) {
                    long thisOffset = trunkProgress - NullUnboxGuard.unboxLong(SafeCollections.safeGet(progressMap, partIndex));
                    //每次进度变化上报进度超过1/100总大小，才发送通知。
                    //最后一次进度变化即当前分片上传结束时发送通知
                    if ((thisOffset > uploadRequest.getFileSize() / 100) || (trunkProgress == partLength && thisOffset > 0)) {
                        SafeCollections.safePut(progressMap, partIndex, trunkProgress);
                        long summaryProgress = uploadRequest.addUploadedSize(thisOffset);
                        Logger2.d(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex,
                                currentSize, totalSize, trunkProgress, partLength);

                        //进度提示
                        if (uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                            BaseUploadTask.this.onPipelineProgress(summaryProgress, uploadRequest);
                        } else {
                            BaseUploadTask.this.onProgress(summaryProgress, uploadRequest.getFileSize(), uploadRequest, false);
                        }
                    }
                } else {
                    //每次进度变化上报进度超过1/100总大小，才发送通知。
                    //最后一次进度变化即当前分片上传结束时发送通知
                    if (trunkProgress > uploadRequest.getFileSize() / 100 || trunkProgress == partLength) {
                        SafeCollections.safePut(progressMap, partIndex, trunkProgress);
                        long summaryProgress = uploadRequest.addUploadedSize(trunkProgress);
                        Logger2.d(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex,
                                currentSize, totalSize, trunkProgress, partLength);
                        //进度提示
                        if (uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                            BaseUploadTask.this.onPipelineProgress(summaryProgress, uploadRequest);
                        } else {
                            BaseUploadTask.this.onProgress(summaryProgress, uploadRequest.getFileSize(), uploadRequest, false);
                        }
                    }
                }
            }
        });
        uploadRequest.clearCall();
        // Same token refresh as the form upload, so the next retry of this part builds its request
        // with the refreshed token.
        if (uploadCallBack.getStatusCode() == 424) {
            String newToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(newToken) && !TextUtils.equals(uploadRequest.getAccessToken(), newToken)) {
                Logger2.i(TAG, "response code 424, fresh new token:" + LogFormatter.format(newToken));
                uploadRequest.setAccessToken(newToken);
            }
        }
        uploadPartResUrl = uploadCallBack != null ? uploadCallBack.toString() : "";
        bodyString = uploadCallBack != null && uploadCallBack.getBody() != null ? uploadCallBack.getBody() : "";

        //4,分片结果解析
        try {
            // An empty body is classified as in uploadFormFile: an IOException recorded in the
            // response gives code 7, anything else code 13.
            if (TextUtils.isEmpty(bodyString)) {
                int resultCode;
                String errorMsg;
                if (uploadCallBack.getException() instanceof IOException) {
                    resultCode = 7;
                    errorMsg = "Big File Part IOException";
                } else {
                    resultCode = 13;
                    errorMsg = "Big File Part Fail";
                }
                Logger2.i(TAG, "uploadPart fail, response.body string null, partIndex:" + partIndex
                        + "&& response is:" + uploadPartResUrl
                        + "&& response body string is:" + bodyString);
                UploadError uploadResult = UploadError.Builder.create().code(resultCode)
                        .message(errorMsg).responseCode(uploadCallBack.getResponseCode()).errorBody(uploadCallBack.getBody())
                        .exception(uploadCallBack.getException()).url(url).preResolveIps(preResolveIps).build();
                return new Pair<>(false, uploadResult);
            }
            // Bucket and video modes need uploaded_part_num to equal this part:
            // {"uploaded_part_num":3} passes for part 3. A missing field reads as -1 and fails
            // with code 16.
            JSONObject responseObj = new JSONObject(bodyString);
            //视频小视频都走这个逻辑
            if (uploadRequest.isBucketMode() || uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD ||
                    uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                int partIndexInResponse = responseObj.optInt("uploaded_part_num", -1);
                if (partIndexInResponse != partIndex) {
                    Logger2.i(TAG, "uploadPart fail, part index error, partIndex:" + partIndex
                            + "&& response is:" + uploadPartResUrl
                            + "&& response body string is:" + bodyString);
                    UploadError uploadResult = UploadError.Builder.create().code(16)
                            .message("Big File Part Fail").responseCode(uploadCallBack.getResponseCode()).errorBody(uploadCallBack.getBody())
                            .exception(uploadCallBack.getException()).url(url).preResolveIps(preResolveIps).build();
                    return new Pair<>(false, uploadResult);
                }
            } else {
                // Other modes expect uploaded_part_num_list as JSON array text whose first number
                // equals this part; [3] passes for part 3. An empty list or a different first
                // number fails with code 16.
                List<Integer> uploadedPartNumList = JSONFormatUtils.fromJson2List(responseObj.optString("uploaded_part_num_list"), Integer.class);
                if (SafeCollections.safeSize(uploadedPartNumList) <= 0 || NullUnboxGuard.unboxInteger(SafeCollections.safeGet(uploadedPartNumList, 0)) != partIndex) {
                    Logger2.i(TAG, "uploadPart fail, list error, partIndex:" + partIndex
                            + "&& response is:" + uploadPartResUrl
                            + "&& response body string is:" + bodyString);
                    UploadError uploadResult = UploadError.Builder.create().code(16)
                            .message("Big File Part Fail").responseCode(uploadCallBack.getResponseCode()).errorBody(uploadCallBack.getBody())
                            .exception(uploadCallBack.getException()).url(url).preResolveIps(preResolveIps).build();
                    return new Pair<>(false, uploadResult);
                }
            }
        } catch (JSONException e) {
            Logger2.e(TAG, "uploadPart.json error:" + e.getMessage()
                    + "&& response is:" + uploadPartResUrl
                    + "&& response body string is:" + bodyString);
            UploadError uploadResult = UploadError.Builder.create().code(8)
                    .message("Big File Part JSONException").responseCode(uploadCallBack.getResponseCode()).errorBody(uploadCallBack.getBody())
                    .exception(e).url(url).preResolveIps(preResolveIps).build();
            return new Pair<>(false, uploadResult);
        }
        Logger2.i(TAG, "uploadPart success, partIndex: %d", partIndex);
        return new Pair<>(true, defaultResult);
    }

    /**
     * 大文件分片上传完毕后complete，并获取返回的下载地址
     */
    @NonNull
    Pair<String, UploadError> completeSplitUpload(@NonNull FileUploadRequest uploadRequest) {
        //大文件回调路径
        String splitCompleteUrl = "";
        //上传完成后返回的完整URL
        String completeObjectFullUrl = "";
        // Tells the server all parts are in and returns the final URL. The breakpoint record is
        // removed from the store before the call runs, so after this point a failed complete
        // leaves no saved breakpoint to resume from.
        String uploadCompleteStr = "";
        String bodyString = "";
        Response uploadCompleteResponse = null;
        HashMap<String, List<String>> preResolveIps = null;
        //1,设置请求体
        JSONObject uploadCompleteJson = new JSONObject();
        try {
            // Bucket and video modes sign with the split sign from init; other modes resend the
            // original upload_sign.
            boolean isReportWithEndpoint = uploadRequest.isBucketMode();
            if (isReportWithEndpoint || uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD ||
                    uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                uploadCompleteJson.put("sign", uploadRequest.getSplitSign());
            } else {
                uploadCompleteJson.put("upload_sign", uploadRequest.getSign());
            }

            if (uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD
                    || uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                if (uploadRequest.getExtraParams() != null) {
                    uploadCompleteJson.put("extra_params", uploadRequest.getExtraParams());
                }
            }
        } catch (JSONException e) {
            Logger2.e(TAG, "onUploadComplete, JSONException: %s , return.", e.getMessage());
            UploadError uploadResult = UploadError.Builder.create()
                    .code(8)
                    .message("Big File Complete JSONException").exception(e).build();
            return new Pair<>(null, uploadResult);
        }

        //2,构造请求地址
        uploadRequest.onRequestStart();
        //分段上传完成通知
        String requestAddress = UploadParamHelper.getRequestAddress(uploadRequest, uploadRequest.getEndpoint());
        // Same pre-resolve pattern as uploadPart: both branches build the same complete URL, and
        // the mapped host is pinned only when shouldPreResolve allows it and the map changes the
        // host.
        String doMain = UploadParamHelper.mapHost(getHostMap(), requestAddress);
        if (shouldPreResolve(uploadRequest.getCurrentTryCount())
                && !TextUtils.equals(requestAddress, doMain)) {
            splitCompleteUrl = UploadParamHelper.buildSplitCompleteUrl(uploadRequest, uploadType);
            if (!TextUtils.isEmpty(doMain) && !TextUtils.isEmpty(requestAddress)) {
                List<String> ipList = new ArrayList<>();
                ipList.add(doMain);
                preResolveIps = new HashMap<>(1);
                SafeCollections.safePut(preResolveIps, requestAddress, ipList);
            }
        } else {
            splitCompleteUrl = UploadParamHelper.buildSplitCompleteUrl(uploadRequest, uploadType);
        }
        splitCompleteUrl = UrlSigner.appendCommonParams(splitCompleteUrl, uploadRequest);
        splitCompleteUrl = UrlSigner.appendQaParams(splitCompleteUrl, uploadRequest);
        // Only these two fixed headers are sent with the complete call.
        HashMap<String, String> uploadCompleteHeaders = new HashMap<>();
        SafeCollections.safePut(uploadCompleteHeaders, "access-control-request-method",
                "POST");
        SafeCollections.safePut(uploadCompleteHeaders, "content-type",
                "application/json");
        Logger2.i(TAG, "uploadCompleteUrl: %s, uploadCompleteHeaders: %s, uploadCompleteBody: %s",
                splitCompleteUrl, LogFormatter.format(uploadCompleteHeaders), uploadCompleteJson.toString());
        try {
            QuickCall call = QuickCall.ofBusiness(splitCompleteUrl)
                    .preResolveIps(preResolveIps)
                    .headers(uploadCompleteHeaders)
                    .postJson(uploadCompleteJson.toString())
                    .build();
            //判断当前任务是否被取消
            if (uploadRequest.isCanceled()) {
                Logger2.e(TAG, "Task Is Canceled");
                UploadError uploadResult = UploadError.Builder.create().code(18)
                        .message("Task Is Canceled").url(splitCompleteUrl).preResolveIps(preResolveIps).build();
                return new Pair<>(null, uploadResult);
            }
            //将当前 call 保存到 uploadRequest 中
            uploadRequest.setCall(call);
            Logger2.i(TAG, "current call type is:" + uploadRequest.callType);
            if (uploadRequest.isBreakPointEnabled()) {
                Logger2.i(TAG, "upload complete remove md5:%s", uploadRequest.getBreakPointKey());
                BreakPointStore.getInstance().remove(uploadRequest.getBreakPointKey());
            }
            uploadCompleteResponse = call.execute(okhttp3.Response.class);

            okhttp3.Response rawResponse = uploadCompleteResponse != null ? (okhttp3.Response) uploadCompleteResponse.body() : null;
            uploadCompleteStr = rawResponse != null ? rawResponse.toString() : "";
            bodyString = rawResponse != null && rawResponse.body() != null ? rawResponse.body().string() : "";


            // Each mode reads a different field: bucket mode reads url, video modes read url and
            // vid, and other modes read download_url. Missing fields give empty strings, which
            // fail with code 17 below.
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject bodyObj = new JSONObject(bodyString);
                String vid;
                if (uploadRequest.isBucketMode()) {
                    completeObjectFullUrl = bodyObj.optString("url", "");
                    vid = "";
                } else if (uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD
                        || uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                    completeObjectFullUrl = bodyObj.optString("url", "");
                    vid = bodyObj.optString("vid", "");
                } else {
                    completeObjectFullUrl = bodyObj.optString("download_url", "");
                    vid = "";
                }
                uploadRequest.setDownloadUrl(completeObjectFullUrl);
                if (uploadType == UploadTaskType.UploadMode.VIDEO_UPLOAD
                        || uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
                    uploadRequest.setVid(vid);
                }
            }
            Logger2.i(TAG, "onUploadComplete response string is: %s, response body string is: %s", uploadCompleteStr, bodyString);
        } catch (IOException e) {
            Logger2.e(TAG, "uploadComplete throw IOException: " + e.getMessage()
                    + "&& response is:" + uploadCompleteStr
                    + "&& response body string is:" + bodyString);
            UploadError uploadResult = UploadError.Builder.create().code(7)
                    .message("Big File Complete IOException")
                    .responseCode(uploadCompleteResponse == null ? 0 : uploadCompleteResponse.code())
                    .errorBody(uploadCompleteResponse != null ? uploadCompleteResponse.errorBody() : "")
                    .exception(e).url(splitCompleteUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadResult);
        } catch (JSONException e) {
            Logger2.e(TAG, "splitUpload parse response throw JSON exception:" + e.getMessage()
                    + "&& response is:" + uploadCompleteStr
                    + "&& response body string is:" + bodyString);
            UploadError uploadResult = UploadError.Builder.create().code(8)
                    .message("Big File Complete JSONException")
                    .responseCode(uploadCompleteResponse == null ? 0 : uploadCompleteResponse.code())
                    .errorBody(uploadCompleteResponse != null ? uploadCompleteResponse.errorBody() : "")
                    .exception(e).url(splitCompleteUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadResult);
        } finally {
            uploadRequest.clearCall();
        }
        if (TextUtils.isEmpty(completeObjectFullUrl)) {
            Logger2.i(TAG, "onUploadComplete response no download url, Big File Complete Fail"
                    + "&& response is:" + uploadCompleteStr + "&& response body string is:" + bodyString);
            UploadError uploadResult = UploadError.Builder.create().code(17)
                    .message("Big File Complete Fail")
                    .responseCode(uploadCompleteResponse == null ? 0 : uploadCompleteResponse.code())
                    .errorBody(uploadCompleteResponse != null ? (TextUtils.isEmpty(uploadCompleteResponse.errorBody()) ? bodyString : uploadCompleteResponse.errorBody()) : "")
                    .url(splitCompleteUrl).preResolveIps(preResolveIps).build();
            return new Pair<>(null, uploadResult);
        }
        Logger2.i(TAG, "onUploadComplete success.");
        // Pipeline uploads get no forced full progress here; every other mode reports fileSize out
        // of fileSize, forced past the clamp.
        if (uploadType != UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
            // 大文件上传最后会回调一次完整进度
            onProgress(uploadRequest.getFileSize(), uploadRequest.getFileSize(), uploadRequest, true);
        }
        UploadError result = UploadError.Builder.create().code(0)
                .message("Big File Complete Success")
                .responseCode(uploadCompleteResponse == null ? 0 : uploadCompleteResponse.code())
                .url(splitCompleteUrl).preResolveIps(preResolveIps).build();
        return new Pair<>(completeObjectFullUrl, result);
    }

    /**
     * Calls the listener's onStart for the mode's request type. It stamps the last callback time
     * first, so updateCallbackSpeed measures the first progress gap from the start notice. With no
     * listener, nothing is stamped.
     */
    void notifyStart(@NonNull UploadRequest uploadRequest) {
        if (uploadType == UploadTaskType.UploadMode.IMAGE_UPLOAD) {
            ImageUploadRequest request = (ImageUploadRequest) uploadRequest;
            ImageUploadListener imageUploadListener = request.getImageUploadListener();
            if (imageUploadListener != null) {
                uploadRequest.setLastCallbackTime(System.currentTimeMillis());
                imageUploadListener.onStart(request);
            }
        } else {
            FileUploadRequest request = (FileUploadRequest) uploadRequest;
            FileUploadListener videoUploadListener = request.getFileUploadListener();
            if (videoUploadListener != null) {
                uploadRequest.setLastCallbackTime(System.currentTimeMillis());
                videoUploadListener.onStart(request);
            }
        }
    }

    /**
     * Reports the running uploaded byte count with a total of 0. It bypasses onProgress, which
     * drops calls with a 0 total, and so also skips that method's clamping and maximum check.
     */
    public void onPipelineProgress(long currentProgress, @NonNull UploadRequest uploadRequest) {
        //只有管道上传才回调
        if (uploadType == UploadTaskType.UploadMode.VIDEO_PIPELINE_UPLOAD) {
            FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadRequest;
            FileUploadListener fileProgressListener = fileUploadRequest.getFileUploadListener();
            if (null != fileProgressListener) {
                Logger2.d(TAG, "pipeline callback progress: %d", currentProgress);
                fileProgressListener.onProgress(currentProgress, 0, fileUploadRequest);
            }
        }
    }

    /**
     * 上传进度回调
     */
    public void onProgress(long currentProgress, long total, @NonNull UploadRequest uploadRequest, boolean forceProgress) {
        // A forced call is passed through unchanged. A non-forced value below what
        // updateMaxProgress returns is dropped, and one at or above the total is lowered to total
        // minus 1, so only a forced call can report completion. For total 500, a non-forced 500 is
        // reported as 499, and the forced final call reports 500.
        if (total == 0) {
            Logger2.e(TAG, "totalLength is 0, check error");
            return;
        }
        if (uploadType == UploadTaskType.UploadMode.IMAGE_UPLOAD) {
            ImageUploadRequest request = (ImageUploadRequest) uploadRequest;
            ImageUploadListener imageProgressListener = request.getImageUploadListener();
            if (imageProgressListener != null) {
                if (forceProgress) {
                    Logger2.i(TAG, "callback progress percent:" + Math.floor((currentProgress / (double) total) * 100));
                    updateCallbackSpeed(uploadRequest);
                    imageProgressListener.onProgress(currentProgress, total, request);
                    return;
                } else if (uploadRequest.updateMaxProgress(currentProgress) > currentProgress) {
                    return;
                } else if (!forceProgress && currentProgress >= total && total > 0) {
                    // 如果不是强制回调，防止回调总量的 最大进度
                    currentProgress = total - 1;
                    Logger2.i(TAG, "callback progress percent:" + Math.floor((currentProgress / (double) total) * 100));
                    updateCallbackSpeed(uploadRequest);
                    imageProgressListener.onProgress(currentProgress, total, request);
                    return;
                }
                Logger2.d(TAG, "callback progress percent:" + Math.floor((currentProgress / (double) total) * 100));
                updateCallbackSpeed(uploadRequest);
                imageProgressListener.onProgress(currentProgress, total, request);
            }
        } else {
            // File requests follow the same forced, maximum and clamp rules as the image branch
            // above, using the FileUploadListener.
            FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadRequest;
            FileUploadListener fileProgressListener = fileUploadRequest.getFileUploadListener();
            if (null != fileProgressListener) {
                if (forceProgress) {
                    Logger2.i(TAG, "callback progress percent:" + Math.floor((currentProgress / (double) total) * 100));
                    updateCallbackSpeed(uploadRequest);
                    fileProgressListener.onProgress(currentProgress, total, fileUploadRequest);
                    return;
                } else if (uploadRequest.updateMaxProgress(currentProgress) > currentProgress) {
                    return;
                } else if (!forceProgress && currentProgress >= total && total > 0) {
                    // 如果不是强制回调，防止回调总量的 最大进度
                    currentProgress = total - 1;
                    Logger2.i(TAG, "callback progress percent:" + Math.floor((currentProgress / (double) total) * 100));
                    updateCallbackSpeed(uploadRequest);
                    fileProgressListener.onProgress(currentProgress, total, fileUploadRequest);
                    return;
                }
                Logger2.d(TAG, "callback progress percent:" + Math.floor((currentProgress / (double) total) * 100));
                updateCallbackSpeed(uploadRequest);
                fileProgressListener.onProgress(currentProgress, total, fileUploadRequest);
            }
        }
    }

    /**
     * Runs the finish path at most once per request. The unlocked isFinished test is a fast exit,
     * and the repeat test under the UploadTaskLock class lock lets only one caller mark the
     * request finished and store the result. Reporting and listener calls run after the lock is
     * released.
     */
    void finishTask(@NonNull UploadError resultMessage, @NonNull UploadRequest uploadRequest, @Nullable Object uploadData) {
        //任务已结束则不再回调
        if (uploadRequest.isFinished()) {
            return;
        }
        String customErrorInfo = "";
        synchronized (UploadTaskLock.class) {
            if (uploadRequest.isFinished()) {
                return;
            }
            uploadRequest.setFinished(true);

            uploadRequest.setResult(resultMessage);
            customErrorInfo = resultMessage.getCustomErrorInfo();
            Logger2.i(TAG, "callback finish, callbackCustomErrorInfo: %s", customErrorInfo);
        }
        // Every finish goes to the abnormal upload reporter. Code 18, the code returned by every
        // cancel check in this class, is also sent to the extra error report.
        AbnormalUploadReporter.reportAbnormalUpload(uploadRequest, resultMessage, this);
        //取消时额外上报
        if (resultMessage.getCode() == 18) {
            AbnormalUploadReporter.reportMarmotError(uploadRequest, resultMessage);
        }

        if (uploadType == UploadTaskType.UploadMode.IMAGE_UPLOAD) {
            ImageUploadRequest request = (ImageUploadRequest) uploadRequest;
            ImageUploadListener imageResultListener = request.getImageUploadListener();
            if (imageResultListener != null) {
                // uploadData is cast to ImageUploadResult in image mode and to String otherwise,
                // so callers must pass the matching type or null.
                imageResultListener.onFinish(resultMessage.getCode(), customErrorInfo, request,
                        (ImageUploadResult) uploadData);
            }
        } else {
            // For a file request whose status field is 1 and with breakpoints on, the store is
            // told the breakpoint is finished before the listener runs.
            if (uploadRequest.status == 1) {
                FileUploadRequest unfinishRequest = (FileUploadRequest) uploadRequest;
                if (unfinishRequest.isBreakPointEnabled()) {
                    BreakPointStore.getInstance().markFinished(unfinishRequest.getBreakPointKey());
                }
            }
            FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadRequest;
            FileUploadListener fileResultListener = fileUploadRequest.getFileUploadListener();

            if (null != fileResultListener) {
                fileResultListener.onFinish(resultMessage.getCode(), customErrorInfo,
                        fileUploadRequest, (String) uploadData);
            }
        }
    }


    /**
     * 子类复写此方法执行管道流程
     */
    Pair<String, UploadError> pipelineUpload(@NonNull final FileUploadRequest uploadRequest) {
        // The base version only logs and returns (null, defaultResult). initSplitUpload calls this
        // for the pipeline mode, so that mode depends on a subclass override.
        Logger2.i(TAG, "you must override this method if you want to enable pipeline");
        return new Pair<>(null, defaultResult);
    }

    /**
     * Read from the config on each call rather than cached, so a config update applies to the next
     * mapHost lookup. Every pre-resolve decision in this class uses this map.
     */
    Map<String, List<String>> getHostMap() {
        return GalerieUploadConfig.getInstance().getReplaceConfigMap();
    }

    /**
     * The other host maps and switches below are read from the config the same way on every call.
     */
    Map<String, List<String>> getSecondaryHostMap() {
        return GalerieUploadConfig.getInstance().getSecondaryHostMap();
    }

    Map<String, List<String>> getTertiaryHostMap() {
        return GalerieUploadConfig.getInstance().getTertiaryHostMap();
    }

    Map<String, List<String>> getQuaternaryHostMap() {
        return GalerieUploadConfig.getInstance().getQuaternaryHostMap();
    }

    /**
     * Checked both when choosing the parallel branch and when recording the breakpoint's parallel
     * flag at init.
     */
    boolean isParallelUploadEnabled() {
        return GalerieUploadConfig.getInstance().isConfirmUploadParallel();
    }

    boolean isSecondarySwitchOn() {
        return GalerieUploadConfig.getInstance().isSecondarySwitchOn();
    }

    boolean isTertiarySwitchOn() {
        return GalerieUploadConfig.getInstance().isTertiarySwitchOn();
    }

    boolean isQuaternarySwitchOn() {
        return GalerieUploadConfig.getInstance().isQuaternarySwitchOn();
    }

    //根据当前重试次数决定是否为映射后的地址预解析
    boolean shouldPreResolve(int currentTryCount) {
        // Every pre-resolve decision in this class except fetchSignature's goes through this flag
        // check on the try count.
        return UploadFlagManager.getInstance().shouldPreResolve(currentTryCount);
    }

    /**
     * Entry point left to subclasses; nothing in this class calls it.
     */
    abstract void execute();

    /**
     * Records the longest gap between listener callbacks on the request. With the last callback at
     * 1,000 ms and now at 1,600 ms, the gap of 600 replaces a stored maximum of 400, and the last
     * callback time becomes now. onProgress calls it before each listener onProgress.
     */
    void updateCallbackSpeed(UploadRequest uploadRequest) {
        long currentTimeMillis = System.currentTimeMillis();
        long currentCallbackProgressTime = currentTimeMillis - uploadRequest.getLastCallbackTime();
        Logger2.d(TAG, "currentCallbackProgressTime:%d, lastMaxCallbackProgressTime:%d", currentCallbackProgressTime, uploadRequest.getMaxCallbackInterval());
        uploadRequest.setMaxCallbackInterval(Math.max(currentCallbackProgressTime, uploadRequest.getMaxCallbackInterval()));
        uploadRequest.setLastCallbackTime(currentTimeMillis);
    }
}
