package com.valdanor.pinduoduo.arch.vita.inner.download;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

/**
 * One message of the download or patch stage. A progress or create message with code 0 announces
 * the start of its stage (messageType 1); other progress messages are intermediate (2); abort,
 * complete and the other create codes end the stage (3). info, compDownloadInfo and downloadInfo
 * name the same component info; errorCode equals code.
 */
public class ActionResult {
    public static final int MESSAGE_START = 1;
    public static final int MESSAGE_PROGRESS = 2;
    public static final int MESSAGE_END = 3;

    public final int code;
    public final int errorCode;
    public final int messageType;
    public final String errorMsg;
    public final CompDownloadInfo info;
    public final CompDownloadInfo compDownloadInfo;
    public final CompDownloadInfo downloadInfo;
    public final String compKey;
    public final long startTime;
    public final Failure failure;
    public final Paths paths;
    public final Request request;

    /** Status of the iris download behind this result; zeros when there was none. */
    public static class Failure {
        public final int responseCode;
        public final int errorCode;

        Failure(DownloadResponse response) {
            this.responseCode = response == null ? 0 : response.getResponseCode();
            this.errorCode = response == null ? 0 : response.getErrorCode();
        }
    }

    /**
     * Where the downloaded package lies: iris task id, saved file and the url it came from. Null
     * for a result that no download stands behind.
     */
    public static class Paths {
        public final String taskId;
        public final String patchFilePath;
        public final String extraPath;

        Paths(String taskId, String patchFilePath, String extraPath) {
            this.taskId = taskId;
            this.patchFilePath = patchFilePath;
            this.extraPath = extraPath;
        }
    }

    /** The download request as the downloader sees it again: save dir, file name, iris task id. */
    public static class Request {
        public final String savePath;
        public final String fileName;
        public final String channel;

        Request(String savePath, String fileName, String channel) {
            this.savePath = savePath;
            this.fileName = fileName;
            this.channel = channel;
        }
    }

    private ActionResult(int code, int messageType, String msg, CompDownloadInfo info,
                         DownloadResponse response, ActionResult previous) {
        this.code = code;
        this.errorCode = code;
        this.messageType = messageType;
        this.errorMsg = msg;
        this.info = info;
        this.compDownloadInfo = info;
        this.downloadInfo = info;
        this.compKey = info != null && info.remoteInfo != null ? info.remoteInfo.uniqueName : null;
        this.startTime = previous != null ? previous.startTime : System.currentTimeMillis();
        this.failure = previous != null ? previous.failure : new Failure(response);
        if (previous != null) {
            this.paths = previous.paths;
            this.request = previous.request;
        } else {
            String url = response != null ? response.getUrl() : (info != null ? info.downloadUrl : null);
            String file = response != null ? response.getFileSavePath() : null;
            String dir = null;
            String name = null;
            if (file != null) {
                int slash = file.lastIndexOf('/');
                dir = slash >= 0 ? file.substring(0, slash) : "";
                name = file.substring(slash + 1);
            }
            this.paths = response != null ? new Paths(response.getId(), file, url) : null;
            this.request = new Request(dir, name, response != null ? response.getId() : null);
        }
    }

    public static ActionResult progress(int code, String msg) {
        return progress(code, msg, null, null);
    }

    public static ActionResult progress(int code, String msg, CompDownloadInfo info) {
        return progress(code, msg, info, null);
    }

    public static ActionResult progress(int code, String msg, CompDownloadInfo info, DownloadResponse response) {
        return new ActionResult(code, code == 0 ? MESSAGE_START : MESSAGE_PROGRESS, msg, info, response, null);
    }

    public static ActionResult abort(int code, String msg, CompDownloadInfo info) {
        return new ActionResult(code, MESSAGE_END, msg, info, null, null);
    }

    public static ActionResult complete(int code, String msg, CompDownloadInfo info) {
        return complete(code, msg, info, null);
    }

    public static ActionResult complete(int code, String msg, CompDownloadInfo info, DownloadResponse response) {
        return new ActionResult(code, MESSAGE_END, msg, info, response, null);
    }

    public static ActionResult create(int code, String msg) {
        return create(code, msg, (CompDownloadInfo) null);
    }

    public static ActionResult create(int code, String msg, CompDownloadInfo info) {
        return new ActionResult(code, code == 0 ? MESSAGE_START : MESSAGE_END, msg, info, null, null);
    }

    /** A patch-stage message about the download result it was handed. */
    public static ActionResult create(int code, String msg, ActionResult previous) {
        return new ActionResult(code, code == 0 ? MESSAGE_START : MESSAGE_END, msg,
                previous != null ? previous.compDownloadInfo : null, null, previous);
    }

    @Override
    public String toString() {
        return "ActionResult{code=" + code + ", messageType=" + messageType + ", msg='" + errorMsg
                + "', comp=" + compKey + '}';
    }
}
