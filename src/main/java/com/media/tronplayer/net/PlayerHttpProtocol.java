/*
 * Opens one HTTP GET through QuickCall for a player URL, optionally limited to a byte range, and
 * keeps the response body for streaming. openConnect must succeed before read or close are called,
 * because mInputStream is only assigned on a successful response with a body. The caller's Bundle
 * carries request options in and gets response headers written back into it. Return values mix
 * HTTP status codes, the error code of an HttpError, 0, and negative codes of its own.
 */
package com.media.tronplayer.net;

import android.os.Bundle;
import android.util.Log;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.x;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class PlayerHttpProtocol {

    private static final String TAG = "PlayerHttpProtocol";
    private static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HTTP_HEADER_CONTENT_RANGE = "Content-Range";
    private static final String HTTP_HEADER_ETAG = "Etag";
    private static final String HTTP_HEADER_MIME_TYPE = "Content-Type";

    private InputStream mInputStream;
    private String mUrl;

    /**
     * Reads the keys "post_json", "use_longlink" and "a_open_timeout" from the bundle. On success
     * it writes Etag, Content-Length, Content-Type and Content-Range back into it. A null bundle
     * throws inside the try and ends as -91014.
     */
    public int openConnect(String url, long offset, long endOffset, Bundle bundle) {
        try {
            mUrl = url;
            String jsonBody = bundle.getString("post_json");
            int useLongLink = bundle.getInt("use_longlink", 0);
            QuickCall.Builder quickCallBuilder;
            // A JSON body selects the business builder, which gets policy(1) only when
            // use_longlink is 0 or less; without a body the SDK builder always gets policy(1).
            if (jsonBody != null) {
                quickCallBuilder = QuickCall.ofBusiness(url).get();
                if (useLongLink <= 0) {
                    quickCallBuilder.policy(1);
                }
                quickCallBuilder.postJson(jsonBody);
            } else {
                quickCallBuilder = QuickCall.ofSDK(url).get().policy(1);
            }
            int openTimeOut = bundle.getInt("a_open_timeout", 0);
            long startTime = System.currentTimeMillis();
            if (openTimeOut > 0) {
                quickCallBuilder.requestTimeout(openTimeOut);
            }
            // Examples: offset 100 and endOffset 0 give "bytes=100-"; offset 0 and endOffset 499
            // give "bytes=0-499"; both 0 add no Range header.
            if (offset > 0 || endOffset > 0) {
                quickCallBuilder.addHeader("Range", "bytes=" + offset + "-" + (endOffset > 0 ? String.valueOf(endOffset) : ""));
            }
            x.a().c(TAG, "httpinput open" + hashCode() + " offset " + offset + " endOffset: " + endOffset + " url  " + url + " openTimeOut:" + openTimeOut + " useLongLink: " + useLongLink);
            quickCallBuilder.addHeader("User-Agent", PlayerNetManager.getInstance().getUserAgent());
            Response response = quickCallBuilder.build().execute(ResponseBody.class);
            if (response != null) {
                x.a().c(TAG, "openConnect resp: " +response.code());
                // Success needs a 2xx status and a raw body; otherwise no stream is kept and read
                // would have nothing to read.
                if (response.isSuccessful() && response.rawResponse() != null && response.rawResponse().body()!= null) {
                    x.a().c(TAG, "headers: " + response.rawResponse().headers());
                    // Missing headers are stored as null strings; Content-Length comes from the
                    // OkHttp body, which reports -1 when the length is unknown.
                    bundle.putString(HTTP_HEADER_ETAG, response.rawResponse().header(HTTP_HEADER_ETAG));
                    bundle.putLong(HTTP_HEADER_CONTENT_LENGTH, response.rawResponse().body().contentLength());
                    bundle.putString(HTTP_HEADER_MIME_TYPE, response.rawResponse().header(HTTP_HEADER_MIME_TYPE));
                    bundle.putString(HTTP_HEADER_CONTENT_RANGE, response.rawResponse().header(HTTP_HEADER_CONTENT_RANGE));
                    mInputStream = new BufferedInputStream(response.rawResponse().body().byteStream());
                    return response.code();
                } else {
                    // The error model is cast to HttpError, so any other model type throws
                    // ClassCastException and falls to the catch.
                    if (response.errorModel() != null) {
                        int errorCode = ((HttpError) response.errorModel()).getError_code();
                        x.a().c(TAG, "openConnect failed errorCode:" + errorCode);
                        return errorCode;
                    } else {
                        return response.code();
                    }
                }
            } else {
                x.a().c(TAG, "openConnect resp is empty ");
                // With a 5000 ms timeout, a null response after 6000 ms returns -91012 and one
                // after 3000 ms returns -91015; with no timeout set it returns 0.
                if (openTimeOut > 0) {
                    long cost = System.currentTimeMillis() - startTime;
                    return (cost >  openTimeOut) ? -91012: -91015;
                } else {
                    return 0;
                }
            }
        } catch (Exception e) {
            x.a().c(TAG, "openConnect Exception " + Log.getStackTraceString(e));
            return -91014;
        }
    }

    /**
     * Passes through the stream's count, including -1 at end of stream. An IOException returns
     * -91014, the code openConnect gives for an exception.
     */
    public int read(byte[] buffer, int offset, int len) {
        try {
            return mInputStream.read(buffer, offset, len);
        } catch (IOException e) {
            x.a().c(TAG, "read Exception " + Log.getStackTraceString(e));
        }
        return -91014;
    }

    public void close() {
        x.a().c(TAG, "httpinput close" + hashCode() + " url: " + mUrl);
        try {
            mInputStream.close();
        } catch (IOException e) {
            x.a().c(TAG, "http close Exception " + Log.getStackTraceString(e));
        }
    }

}
