package com.valdanor.pinduoduo.uploader.call;

import com.valdanor.pinduoduo.uploader.call.model.Multipart;
import com.valdanor.pinduoduo.uploader.call.model.UploadResponse;
import com.valdanor.pinduoduo.uploader.call.model.range.FileRange;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * One multipart upload over OkHttp. execute blocks until the host answers; cancel stops it.
 */
public class UploadCall<T extends UploadResponse> {
    private static final String BOUNDARY_KEY = "boundary=";
    private final OkHttpClient client;
    private final Multipart multipart;
    private final Map<String, String> tags;
    private volatile Call call;
    private volatile boolean canceled;

    public UploadCall(OkHttpClient client, Multipart multipart, Map<String, String> tags) {
        this.client = client;
        this.multipart = multipart;
        this.tags = tags;
    }

    @SuppressWarnings("unchecked")
    public T execute(final ProgressCallback<T> callback) {
        try {
            Request request = buildRequest(callback);
            call = client.newCall(request);
            if (canceled) {
                call.cancel();
            }
            try (Response response = call.execute()) {
                String body = response.body() != null ? response.body().string() : "";
                return (T) new UploadResponse(response.code(), body, null);
            }
        } catch (IOException | IllegalArgumentException e) {
            return (T) new UploadResponse(0, null, e);
        }
    }

    public void cancel() {
        canceled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    private Request buildRequest(ProgressCallback<T> callback) {
        MediaType mediaType = multipart.getMediaType() == null ? null : MediaType.parse(multipart.getMediaType());
        String contentType = multipart.getHeaders().get("Content-Type");
        int boundaryAt = contentType == null ? -1 : contentType.indexOf(BOUNDARY_KEY);
        MultipartBody.Builder form = boundaryAt >= 0
                ? new MultipartBody.Builder(contentType.substring(boundaryAt + BOUNDARY_KEY.length()))
                : new MultipartBody.Builder();
        form.setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : multipart.getParams().entrySet()) {
            if (param.getKey() != null && param.getValue() != null) {
                form.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        RequestBody fileBody;
        if (multipart.getBytes() != null) {
            fileBody = RequestBody.create(mediaType, multipart.getBytes());
        } else if (multipart.getRange() != null) {
            fileBody = new RangeBody(mediaType, multipart.getRange());
        } else {
            fileBody = RequestBody.create(mediaType, new File(multipart.getFilePath()));
        }
        form.addFormDataPart(multipart.getFileField(), multipart.getFileName(), fileBody);
        Request.Builder builder = new Request.Builder().url(multipart.getUrl())
                .post(new ProgressBody(form.build(), callback));
        for (Map.Entry<String, String> header : multipart.getHeaders().entrySet()) {
            if (header.getKey() != null && header.getValue() != null && !"Content-Type".equalsIgnoreCase(header.getKey())) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (tags != null) {
            builder.tag(Map.class, tags);
        }
        return builder.build();
    }

    /**
     * Sends length bytes of the file from offset, read a buffer at a time.
     */
    private static final class RangeBody extends RequestBody {
        private final MediaType mediaType;
        private final FileRange range;

        RangeBody(MediaType mediaType, FileRange range) {
            this.mediaType = mediaType;
            this.range = range;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public long contentLength() {
            return range.getLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try (RandomAccessFile file = new RandomAccessFile(range.getFilePath(), "r")) {
                file.seek(range.getOffset());
                byte[] buffer = new byte[range.getBufferSize()];
                long left = range.getLength();
                while (left > 0) {
                    int read = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0) {
                        throw new IOException("file ended before the part");
                    }
                    sink.write(buffer, 0, read);
                    left -= read;
                }
            }
        }
    }

    /**
     * Tells the callback how many bytes of the body have been written.
     */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final ProgressCallback<?> callback;

        ProgressBody(RequestBody delegate, ProgressCallback<?> callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    if (callback != null) {
                        callback.onProgress(written, total);
                    }
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
