/*
 * Uploads a recorded video as a multipart form to a file service and reports the outcome to a
 * consumer. The recorder sets the file with setVideoFile and then calls onCompressResult. A value
 * of -1 queues uploadFile on a background pool, and 0 reports errorType 3. uploadFile may first
 * compress files over 20 MiB into an internal directory and swap videoFile to that copy. It then
 * posts the file with the sign, deletes the compressed copy, and reads "url" from the JSON reply.
 * notifyResult delivers errorType 0 on success or 4 on failure, and it reports every non-zero code
 * as a monitoring event.
 */
package com.valdanor.deliver.web.module.record;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.utils.InternalStorageUtils;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.basekit.utils.StorageSceneType;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pdd_av_foundation.av_converter.controller.VideoMakerBuilder;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RecordManager {
    /**
     * The staging or production endpoint is chosen once, when the class loads.
     */
    private final static String  uploadUrl = ServiceEnv.isStagingEnv() ? "https://file.test-env.example/general_file"
            : "https://file.prod-env.example/general_file";
    private JsBridgeRecordModule.RenZhengParams params;
    private Context context;
    private Consumer2<JsBridgeRecordModule.VideoRecordData> callback;
    private OkHttpClient httpClient;
    /**
     * This must be set through setVideoFile before uploadFile runs, which reads its length and
     * sends its bytes.
     */
    private File videoFile;

    public void setVideoFile(File videoFile) {
        this.videoFile = videoFile;
        PLog.i("RecordManager", "file path: "+videoFile.getAbsolutePath() +", file.len: "+videoFile.length());
    }

    public RecordManager(JsBridgeRecordModule.RenZhengParams params,
                         Consumer2<JsBridgeRecordModule.VideoRecordData> callback, Context context) {
        this.callback = callback;
        this.params = params;
        this.context = context;
    }

    public JsBridgeRecordModule.RenZhengParams getParams() {
        return params;
    }

    private void runUpload() {
        uploadFile();
    }

    /**
     * Values other than -1 and 0 are ignored, so no result is sent for them.
     */
    public void onCompressResult(int compressResult) {
        if(compressResult == -1){
            // uploadFile performs a blocking network call, so it runs on the Tool thread pool
            // rather than the caller's thread.
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "RecordManager#uploadVideo",this::runUpload);
        } else if (compressResult == 0) {
            notifyResult("", 3);
        }
    }

    public void uploadFile() {
        File compressFile = null;
        // The threshold is 20 * 1024 * 1024 = 20,971,520 bytes. A 25 MB recording is compressed
        // first, while a 15 MB one is uploaded as is. This needs the AB flag (default true) and a
        // non-null context.
        if(AbTestManager.getBoolean("ab_apply_video_compress_13503", true) && context != null && videoFile.length()> 20 * 1024 * 1024){
            try {
                String compressPath = InternalStorageUtils.getDirForScene(StorageSceneType.WEB_RECORD_VIDEO, context) + File.separator + videoFile.getName();

                compressFile = new File(compressPath);
                // The target file is created empty when missing, and the result of createNewFile
                // is logged.
                if(!compressFile.exists()){
                    PLog.i("RecordManager", "compressFile mkdirs b: "+compressFile.createNewFile());
                }
                // The requested bitrate is 10 * 1024 * 1024 = 10,485,760. makeVideo returns the
                // output path, and videoFile is replaced only when that path is non-empty and
                // exists. Otherwise the original file is uploaded.
                String path = VideoMakerBuilder.createDefaultBuilder(context, "deliver")
                        .setProgressListener(progress -> PLog.i("RecordManager", "compress percent: "+progress))
                        .setCompressBitrate(10 * 1024 * 1024)
                        .makeVideo(videoFile.getAbsolutePath(), compressPath);
                PLog.i("RecordManager", "compressPath: "+compressPath +", outputPath: "+path);
                if (!TextUtils.isEmpty(path)) {
                    File compressOutput = new File(path);
                    if (compressOutput.exists()) {
                        setVideoFile(compressOutput);
                    }
                }
            } catch (Exception e) {
                // Any compression exception is only logged, and the original, uncompressed file is
                // still uploaded.
                PLog.i("RecordManager", Log.getStackTraceString(e));
            }
        }
        RequestBody fileBody = RequestBody.create(MediaType.parse("video/mp4"), videoFile);
        // The form carries the file under "file", the page-supplied sign, and cdn_sign fixed to
        // "false".
        MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", SafeCollections.getFileName(videoFile), fileBody)
                .addFormDataPart("sign", params.sign)
                .addFormDataPart("cdn_sign", "false")
                .build();
        Request request = new Request.Builder().url(uploadUrl)
                .post(formBody)
                .headers(Headers.of(HttpUtils.buildHeaders()))
                .build();
        Response response = null;
        String responseResult = "";
        try {
            // execute() blocks the current thread until the server answers or an IOException is
            // thrown.
            response = getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                responseResult = response.body().string();
            } else {
                // A non-2xx body is only logged. responseResult stays empty, so the caller
                // receives errorType 4.
                String failedResult =  response.body().string();
                Logger2.e("RecordManager", "uploadFile failed "+failedResult);
            }
            response.close();
            Logger2.i("RecordManager", "uploadFileCore.result:" + responseResult);
        } catch (IOException e) {
            Logger2.e("RecordManager", "uploadFileCore io error ", e);
        }

        // The compressed copy is removed whether the upload succeeded or not.
        if(compressFile != null && SafeCollections.exists(compressFile)){
            boolean delete = SensitiveApiGuard.deleteFile(compressFile);
            PLog.i("RecordManager", "compressFile: "+compressFile.getAbsolutePath() +", delete: "+delete);

        }

        // An empty reply and a JSON parse failure both map to errorType 4. optString yields ""
        // when "url" is absent, which is still reported as type 0.
        if(TextUtils.isEmpty(responseResult)){
            notifyResult("", 4);
        }else {
            try {
                JSONObject object = new JSONObject(responseResult);
                String url = object.optString("url");
                notifyResult(url, 0);
            } catch (Exception e) {
                e.printStackTrace();
                notifyResult("", 4);
            }
        }
    }

    private void notifyResult(String url, int type) {
        JsBridgeRecordModule.VideoRecordData data = new JsBridgeRecordModule.VideoRecordData(url, type);
        // The flag defaults to true, and ifPresentOnUi is then used. Otherwise the consumer runs
        // on the current thread, which is the Tool pool thread when called from the upload.
        if(AbTestManager.getBoolean("ab_fix_record_thread_error_14601", true)){
            Safe.ifPresentOnUi(callback, cb -> {
                cb.accept(data);
            });
        }else {
            Safe.ifPresent(callback, cb -> {
                cb.accept(data);
            });
        }

        // Failure codes 3 and 4 are sent as event 91990 with the code as a string, for example
        // error_code "4".
        if(type != 0){
            Map<String, String> map = new HashMap<>();
            SafeCollections.put(map, "event", "web_record");
            SafeCollections.put(map, "error_code", type + "");
            PmmReportUtil.reportEvent(91990, map, new HashMap<>());
        }
    }
    /**
     * The client is created lazily once per RecordManager and reused for later uploads.
     */
    private OkHttpClient getHttpClient() {
        if (this.httpClient == null) {
            this.httpClient = new OkHttpClient();
        }

        return this.httpClient;
    }
}
