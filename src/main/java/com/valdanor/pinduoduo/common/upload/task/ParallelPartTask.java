package com.valdanor.pinduoduo.common.upload.task;

import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.galerie.ParallelUploadContext;

import java.io.IOException;

/**
 * One worker of a parallel split upload: takes parts from the shared context and sends them
 * until none are left, retrying within the request's part retry budget.
 */
class ParallelPartTask extends BaseUploadTask implements Runnable {
    private static final String TAG = "Galerie.Upload.PartTask";
    private final FileUploadRequest request;
    private final ParallelUploadContext context;

    ParallelPartTask(FileUploadRequest request, ParallelUploadContext context, UploadTaskType.UploadMode uploadType) {
        this.request = request;
        this.context = context;
        this.uploadType = uploadType;
    }

    @Override
    public void run() {
        execute();
    }

    @Override
    void execute() {
        String fileName = request.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            String path = request.getFilePath();
            fileName = path.substring(path.lastIndexOf('/') + 1);
        }
        try {
            ParallelUploadContext.Part part;
            while ((part = context.nextPart()) != null) {
                Pair<Boolean, UploadError> result = uploadPart(part.bytes, null, fileName, part.index, request,
                        request.getPartNum(), part.bytes.length);
                while (!result.first) {
                    if (request.getPartTryCount() >= request.getMaxPartTryCount() || request.isCanceled() || context.isFailed()) {
                        context.fail(result.second);
                        return;
                    }
                    request.increasePartTryCount();
                    request.setCurrentPartIndex(part.index);
                    result = uploadPart(part.bytes, null, fileName, part.index, request, request.getPartNum(), part.bytes.length);
                }
                context.partDone();
            }
        } catch (IOException e) {
            Logger2.e(TAG, "read part failed: %s", e.toString());
            context.fail(UploadError.Builder.create().code(7).message("Big File Part IOException").exception(e).build());
        }
    }
}
