package com.valdanor.pinduoduo.arch.quickcall;

import okio.Okio;
import okio.Sink;

import com.melvetor.android.common.util.IoUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Async download handler. Each call ends in exactly one of onSuccess or onFailure. A failing close
 * also reports onFailure, and progress may arrive before either.
 */
class QuickCall$3 implements Callback {
    final QuickCall this$0;
    final QuickCall.DownloadCallback val$callback;
    final File val$file;

    QuickCall$3(QuickCall this$0, QuickCall.DownloadCallback downloadCallback, File file) {
        this.this$0 = this$0;
        this.val$callback = downloadCallback;
        this.val$file = file;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.val$callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        Sink output = null;
        boolean isFailed = true;
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response: " + response.toString());
            }
            // This is -1 when the length is unknown, and it is passed to onProgressChanged as is.
            long totalLength = response.body().contentLength();
            output = new QuickCall$3$1(this, Okio.sink(this.val$file), totalLength);
            response.body().source().readAll(output);
            // Cleared before close() so that a failing close goes to onFailure without a second
            // close in finally. onSuccess runs only after close succeeds.
            isFailed = false;
            output.close();
            this.val$callback.onSuccess(this.val$file);
        } catch (IOException e) {
            this.val$callback.onFailure(e);
        } finally {
            // The response is closed on every path, success or failure.
            response.close();
            // the sink is only left open when writing did not complete
            if (isFailed) {
                IoUtils.closeQuietly(output);
            }
        }
    }
}
