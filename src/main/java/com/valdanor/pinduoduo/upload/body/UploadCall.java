/*
 * Runs one multipart or JSON upload on an OkHttpClient and turns the outcome into an
 * UploadResponse. execute parses the media type and builds the request through buildRequest, with
 * a ProgressForwarder wrapped around the caller's listener. It runs the request synchronously and
 * hands the response to buildResult, along with the byte count the forwarder last recorded.
 * Failures before or during the call come back as an UploadResponse carrying an error code and an
 * exception rather than being thrown. Only the speedLimit entry of the headers map is read here.
 */
package com.valdanor.pinduoduo.upload.body;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.upload.UploadConfig;
import com.valdanor.pinduoduo.upload.net.ProgressListener;
import com.valdanor.pinduoduo.upload.net.UploadCaller;
import com.valdanor.pinduoduo.upload.net.error.ErrorCode;
import com.valdanor.pinduoduo.upload.net.http.UploadRequest;
import com.valdanor.pinduoduo.upload.net.http.UploadResponse;
import com.valdanor.pinduoduo.upload.net.http.part.PartInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.v;

class UploadCall implements UploadCaller<UploadResponse> {

    private final OkHttpClient client;
    private final UploadRequest request;
    /**
     * Set by execute and read by cancel, so calling cancel before execute does nothing.
     */
    private Call activeCall;
    private Map<String, String> headers;

    UploadCall(OkHttpClient client, UploadRequest request, Map<String, String> headers) {
        this.client = client;
        this.request = request;
        this.headers = headers;
    }

    @Override
    public UploadResponse execute(ProgressListener progress) {
        MediaType mediaType = null;
        if (request.getMediaType() != null) {


            try {
                // Any exception from parsing is logged and leaves mediaType null. That leads to
                // the invalid-parameter result below, and nothing is sent.
                mediaType = MediaType.b(request.getMediaType());
            } catch (Throwable e) {

                Logger2.error("UploadCaller", " execute mediaType has problem %s", SafeCollections.getMessage(e));

            }
        }
        //the media type is invalid
        if (mediaType == null) {
            return UploadResponse.Builder.newBuilder().url(request.getUrl()).errorCode(ErrorCode.kECLocalInvalidParam.getCode()).exception(new IllegalArgumentException("unknown media type type: " + request.getMediaType())).file(request.getFileName()).build();
        }

        ProgressForwarder forwarder = new ProgressForwarder(progress);
        Request okRequest = buildRequest(mediaType, request, forwarder);

        activeCall = client.newCall(okRequest);

        // A null call is not executed; it is reported as kECOther with an IllegalStateException.
        if (activeCall != null) {
            try {
                Response response = activeCall.execute();

                // The result is built before close because buildResult reads the response body.
                UploadResponse result = buildResult(forwarder.getBytesDone(), response);
                response.close();
                return result;
            } catch (IOException e) {
                // An IOException from execute is returned as kECLocalInvalidParam with the
                // exception attached.
                return UploadResponse.Builder.newBuilder().url(request.getUrl()).file(request.getFilePath()).errorCode(ErrorCode.kECLocalInvalidParam.getCode()).exception(e).file(request.getFileName()).build();
            }
        } else {
            return UploadResponse.Builder.newBuilder().url(request.getUrl()).file(request.getFilePath()).errorCode(ErrorCode.kECOther.getCode()).exception(new IllegalStateException("okcall is null, forbidden")).file(request.getFileName()).build();
        }

    }

    private Request buildRequest(MediaType mediaType, UploadRequest request, ProgressListener progress) {

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.e);
        // These are the request's params, added as form fields. Entries with an empty key or value
        // are dropped.
        Map<String, String> headers = request.getParams();
        if (headers != null) {

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    requestBodyBuilder.addFormDataPart(key, value);
                }

            }

        }

        ProgressRequestBody requestBody;
        // For non-JSON uploads, a non-empty file path sends the file; otherwise a PartInfo streams
        // a slice of a file; otherwise the in-memory data is sent. File and data bodies are
        // throttled only when a speedLimit entry exists, UploadConfig enables limits and the value
        // passes isValidSpeedLimit.
        if (!request.isJsonBody()) {
            RequestBody multipartRequestBody;
            if (!TextUtils.isEmpty(request.getFilePath())) {
                long speedLimit = 0;
                if (this.headers != null && SafeCollections.get(this.headers, "speedLimit") != null) {
                    try {
                        // An unparsable value is logged and leaves speedLimit at 0, which
                        // isValidSpeedLimit rejects. So "abc" gives a plain body while "200" gives
                        // a SpeedLimitedBody.
                        speedLimit = Long.parseLong((String) SafeCollections.get(this.headers, "speedLimit"));
                    } catch (Exception e) {
                        Logger2.info("UploadCaller", e.toString());
                    }

                    if (UploadConfig.isSpeedLimitEnabled() && isValidSpeedLimit(speedLimit)) {
                        multipartRequestBody = new SpeedLimitedBody(mediaType, new File(request.getFilePath()), speedLimit);
                    } else {
                        multipartRequestBody = RequestBody.create(mediaType, new File(request.getFilePath()));
                    }
                } else {
                    multipartRequestBody = RequestBody.create(mediaType, new File(request.getFilePath()));
                }

            } else {

                PartInfo partParams = request.getPartInfo();
                if (partParams != null) {
                    // Part uploads are never throttled, whatever the speedLimit entry holds.
                    multipartRequestBody = new PartStreamBody(mediaType, partParams);
                } else {
                    long speedLimit = 0;
                    if (this.headers != null && SafeCollections.get(this.headers, "speedLimit") != null) {
                        try {
                            speedLimit = Long.parseLong((String) SafeCollections.get(this.headers, "speedLimit"));
                        } catch (Exception e) {
                            Logger2.info("UploadCaller", e.toString());
                        }

                        if (UploadConfig.isSpeedLimitEnabled() && isValidSpeedLimit(speedLimit)) {
                            multipartRequestBody = new SpeedLimitedBody(mediaType, request.getData(), speedLimit);
                        } else {
                            multipartRequestBody = RequestBody.create(mediaType, request.getData());
                        }
                    } else {
                        multipartRequestBody = RequestBody.create(mediaType, request.getData());
                    }
                }


            }

            // The chosen body becomes one form-data part, named by getName with getFileName as its
            // filename, placed after the param fields.
            requestBodyBuilder.addFormDataPart(request.getName(), request.getFileName(), multipartRequestBody);
            MultipartBody multipartBody = requestBodyBuilder.build();
            requestBody = new ProgressRequestBody(multipartBody, progress);


        } else {
            String body = request.getJsonBody();
            // A null or empty JSON string is sent as an empty object, {}.
            RequestBody jsonBody = RequestBody.create(mediaType, TextUtils.isEmpty(body) ? "{}" : body);

            requestBody = new ProgressRequestBody(jsonBody, progress);
        }



        Request.Builder okRequestBuilder = new Request.Builder().a(request.getUrl()).a(requestBody);

        // The request's options are stored as a request tag under the Options class key.
        HashMap<String, List<String>> optionsMap = request.getOptions();
        if (optionsMap != null) {
            Options options = new Options();
            options.setOptionsMap(optionsMap);
            okRequestBuilder.tag(Options.class, options);
        }

        // getHeaders must not return null, since isEmpty is called on it directly.
        if(!request.getHeaders().isEmpty()) {
            okRequestBuilder.a(v.a(request.getUrl(), request.getHeaders()));
        }

        return okRequestBuilder.b();
    }

    private UploadResponse buildResult(long bytesDone, Response response) {
        // A null response yields kECOther with a NullPointerException and no headers or body.
        if (response == null) {
            return UploadResponse.Builder.newBuilder().url(request.getUrl()).errorCode(ErrorCode.kECOther.getCode()).exception(new NullPointerException("okhttp response is null")).file(request.getFilePath()).build();
        }

        UploadResponse.Builder resultBuilder = UploadResponse.Builder.newBuilder().url(request.getUrl()).file(request.getFileName());
        v headers = response.g();
        if (headers != null) {
            // Every header name of the response is copied together with the values returned for
            // it.
            for (String name : headers.b()) {
                resultBuilder.header(name,headers.b(name));
            }
        }

        resultBuilder.httpCode(response.c());

        int errorCode;
        // When response.d() is true the error code is kECOK. Otherwise the value also given to
        // httpCode becomes the error code, and an IllegalStateException records it.
        if (response.d()) {
            errorCode = ErrorCode.kECOK.getCode();
        } else {
            errorCode = response.c();
            resultBuilder.exception(new IllegalStateException("http code:" + response.c() + ", " + response.e()));
        }
        resultBuilder.errorCode(errorCode);


        if (response.h() != null) {
            try {
                // A failure to read the body is printed and, after a successful status, reported as
                // an error; the result is returned without a body.
                resultBuilder.body(response.h().string());
            } catch (IOException e) {
                e.printStackTrace();
                if (errorCode == ErrorCode.kECOK.getCode()) {
                    resultBuilder.errorCode(ErrorCode.kECLocalInvalidParam.getCode()).exception(e);
                }
            }
        }


        // uploadedBytes is the last count the ProgressForwarder recorded, or 0 if no progress was
        // reported.
        resultBuilder.uploadedBytes(bytesDone).duration(response.m() - response.l());
        return resultBuilder.build();
    }

    @Override
    public void cancel() {
        // Calls that are already canceled are skipped, so repeated cancel calls cancel the OkHttp
        // call at most once.
        if (activeCall != null && !activeCall.isCanceled()) {
            activeCall.cancel();
        }

    }

    /**
     * Accepts 1 through 102399. Zero, negative values and the 0 left by a failed parse all fall
     * back to an unthrottled body.
     */
    public boolean isValidSpeedLimit(long speedLimit) {
        return speedLimit > 0 && speedLimit < 102400L;
    }
}
