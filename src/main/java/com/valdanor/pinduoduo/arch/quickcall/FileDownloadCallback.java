/*
 * Receives the okhttp result of a queued download and streams a successful body into the target
 * file through ProgressCountingSink. It then reports success with the file, or failure with the
 * IOException. Non-2xx statuses become failures.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import okio.Okio;
import okio.Sink;

import com.melvetor.android.common.util.IoUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class FileDownloadCallback implements Callback {
    final QuickCall quickCall;
    final QuickCall.DownloadCallback callback;
    final File file;

    FileDownloadCallback(QuickCall quickCall, QuickCall.DownloadCallback downloadCallback, File file) {
        this.quickCall = quickCall;
        this.callback = downloadCallback;
        this.file = file;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        Sink output = null;
        boolean isFailed = true;
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response: " + response.toString());
            }
            // okhttp returns -1 when the length is unknown, and that value is passed on as the
            // total.
            long totalLength = response.body().contentLength();
            output = new ProgressCountingSink(this, Okio.sink(this.file), totalLength);
            response.body().source().readAll(output);
            isFailed = false;
            // Closed before onSuccess so the file is complete when the callback sees it; a close
            // error goes to onFailure instead.
            output.close();
            this.callback.onSuccess(this.file);
        } catch (IOException e) {
            this.callback.onFailure(e);
        } finally {
            response.close();
            // the sink is only left open when writing did not complete
            if (isFailed) {
                IoUtils.closeQuietly(output);
            }
        }
    }
}
