/*
 * Streams one part of a file as an OkHttp request body. The part starts offset bytes into the file
 * at filePath and is partSize bytes long. All of these values are copied from a PartInfo at
 * construction, and contentLength reports partSize as the declared length.
 */
package com.valdanor.pinduoduo.upload.body;

import java.io.FileInputStream;
import java.io.IOException;

import okio.BufferedSink;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.upload.net.http.part.PartInfo;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PartStreamBody extends RequestBody {

    private MediaType mediaType;
    private String filePath;
    private int partIndex;
    private int partSize;
    private int chunkSize;
    private long offset;

    public PartStreamBody(MediaType mediaType, PartInfo partParams) {
        this.mediaType = mediaType;
        this.filePath = partParams.getFilePath();
        this.partIndex = partParams.getPartIndex();
        this.partSize = partParams.getPartSize();
        this.chunkSize = partParams.getChunkSize();
        this.offset = partParams.getOffset();
    }


    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return partSize;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        FileInputStream fileInputStream = null;
        try {

            fileInputStream = new FileInputStream(filePath);
            // The offset is skipped before any read. A short skip throws rather than sending bytes
            // from the wrong position.
            if (offset != 0) {
                long skipped = fileInputStream.skip(offset);
                if (skipped != offset) {
                    throw new IOException("CustomInputStreamModel skip failed");
                }

            }
            // This is the ceiling of partSize / chunkSize. With partSize 10 and chunkSize 4 it
            // gives 9 / 4 + 1 = 3 loops, and the last loop asks for 10 - 4 * 2 = 2 bytes, so the
            // reads end at partSize.
            int loopCount = (partSize - 1) / chunkSize + 1;
            Logger2.info("galerie.upload.CustomInputStreamModel", "partIndex:%d, partSize:%d, offSet:%d, loopCount:%d", partIndex, partSize, offset, loopCount);
            byte[] buffer = new byte[chunkSize];
            for (int i = 0; i < loopCount; i++) {

                int byteCount = fileInputStream.read(buffer, 0, i == loopCount - 1 ? partSize - chunkSize * i : chunkSize);
                Logger2.debug("galerie.upload.CustomInputStreamModel", "loop:" + i + " byteCount:" + byteCount);
                sink.b().b(buffer, 0, byteCount);
                sink.w();
            }
        } finally {
            // Close failures are ignored so they cannot replace an exception thrown by the copy.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException ignore) {

            }
        }


    }
}
