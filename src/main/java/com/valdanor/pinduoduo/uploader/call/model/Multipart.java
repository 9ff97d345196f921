package com.valdanor.pinduoduo.uploader.call.model;

import com.valdanor.pinduoduo.uploader.call.model.range.FileRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A multipart form upload: where it goes, its headers and fields, and the file part (bytes, a
 * file range, or a whole file).
 */
public class Multipart {
    private String url;
    private String mediaType;
    private String fileField;
    private String fileName;
    private String filePath;
    private byte[] bytes;
    private FileRange range;
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> params = new HashMap<>();
    private HashMap<String, List<String>> preResolveIps;

    public String getUrl() {
        return url;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getFileField() {
        return fileField;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public FileRange getRange() {
        return range;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public HashMap<String, List<String>> getPreResolveIps() {
        return preResolveIps;
    }

    public static class Builder {
        private final Multipart multipart = new Multipart();

        public static Builder create() {
            return new Builder();
        }

        public Builder url(String url) {
            multipart.url = url;
            return this;
        }

        public Builder mediaType(String mediaType) {
            multipart.mediaType = mediaType;
            return this;
        }

        /**
         * The form field of the file part and the file name it is sent under.
         */
        public Builder file(String field, String fileName) {
            multipart.fileField = field;
            int slash = fileName == null ? -1 : fileName.lastIndexOf('/');
            multipart.fileName = slash >= 0 ? fileName.substring(slash + 1) : fileName;
            return this;
        }

        /**
         * The part's content: bytes when given, else the file at the path.
         */
        public Builder fileData(String filePath, byte[] bytes) {
            multipart.filePath = filePath;
            multipart.bytes = bytes;
            return this;
        }

        public Builder range(FileRange range) {
            multipart.range = range;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            if (headers != null) {
                multipart.headers = headers;
            }
            return this;
        }

        public Builder params(Map<String, String> params) {
            if (params != null) {
                multipart.params = params;
            }
            return this;
        }

        public Builder preResolveIps(HashMap<String, List<String>> preResolveIps) {
            multipart.preResolveIps = preResolveIps;
            return this;
        }

        public Multipart build() {
            return multipart;
        }
    }
}
