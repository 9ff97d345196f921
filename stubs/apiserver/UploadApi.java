package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the API server stand-in: uploads. The app asks for the bucket of a file type
 * (upload_buckets), then a one-time signature for that bucket (the upload policy's signature
 * request), for a file the host of the bucket (the endpoint step), then sends the form to the
 * upload host: an image to /v4/store_image, a file to /v2/general_file. The bytes are kept
 * (State.putFile) and served by GET on the URL answered, on the image host (images) or the file
 * host (files). A signature lives ten minutes. The log archive that the feedback screen sends
 * after a report (XlogUpload, to /api/xlog/upload on the file host) is kept under /xlog/.
 */
public final class UploadApi implements ApiServer.Group {
    private static final long SIGNATURE_LIFETIME_S = 600;
    private static final String IMAGE_HOST = "https://img.mediahub.example";
    private static final String FILE_HOST = "https://file.deliver.example";
    /** The app's upload host (ServiceEnv.getApiHost), where the files of every bucket go. */
    private static final String UPLOAD_HOST = "api.deliver.example";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.get(ApiServer.API + "/common/upload/file/getBucketTag", r -> {
            r.account();
            String fileType = r.need("fileType");
            JsonElement bucket = state.data.getAsJsonObject("upload_buckets").get(fileType);
            if (bucket == null) {
                throw Reply.fail(Reply.BAD_INPUT, "不支持的文件类型 " + fileType);
            }
            JsonObject data = new JsonObject();
            data.add("bucket_tag", bucket);
            return Reply.data(data);
        });
        server.post("/general_auth/get_signature", r -> {
            r.account();
            r.need("scene_id");
            String bucket = r.need("bucket_tag");
            if (!knownBucket(state, bucket)) {
                throw Reply.fail(Reply.BAD_INPUT, "未知的存储桶 " + bucket);
            }
            String signature = state.newId(16);
            JsonObject issued = new JsonObject();
            issued.addProperty("bucket_tag", bucket);
            issued.addProperty("expire_time", state.nowSeconds() + SIGNATURE_LIFETIME_S);
            signatures(state).add(signature, issued);
            JsonObject result = new JsonObject();
            result.addProperty("signature", signature);
            return Reply.result(result);
        });
        // the upload service names the host a file of a known bucket goes to (FileUploadTask's endpoint step)
        server.post("/api/galerie/endpoint", r -> {
            String bucket = r.need("bucket_tag");
            if (!knownBucket(state, bucket)) {
                throw Reply.fail(Reply.BAD_INPUT, "未知的存储桶 " + bucket);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("endpoint", UPLOAD_HOST);
            reply.add("endpoints", new JsonArray());
            return reply;
        });
        server.post("/v4/store_image", r -> {
            Map<String, Part> form = form(r);
            String bucket = takeSignature(state, form);
            Part file = file(form);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
            if (image == null) {
                throw Reply.fail(Reply.BAD_INPUT, "不是图片");
            }
            String type = file.type == null ? "image/jpeg" : file.type;
            String path = "/upload/" + bucket + "/" + state.newId(8) + (type.endsWith("png") ? ".png" : ".jpg");
            state.putFile(path, file.bytes, type);
            JsonObject reply = new JsonObject();
            reply.addProperty("url", IMAGE_HOST + path);
            reply.addProperty("width", image.getWidth());
            reply.addProperty("height", image.getHeight());
            return reply;
        });
        server.post("/v2/general_file", r -> {
            Map<String, Part> form = form(r);
            String bucket = takeSignature(state, form);
            Part file = file(form);
            Part name = form.get("filename");
            String fileName = name != null && !name.text().isEmpty() ? name.text() : file.fileName != null ? file.fileName : "file";
            String path = "/" + bucket + "/" + state.newId(8) + "/" + fileName.replaceAll("[^\\w.-]", "_");
            state.putFile(path, file.bytes, file.type == null ? "application/octet-stream" : file.type);
            JsonObject reply = new JsonObject();
            reply.addProperty("url", FILE_HOST + path);
            return reply;
        });
        server.post("/api/xlog/upload", r -> {
            Map<String, Part> form = form(r);
            Part uuid = form.get("uuid");
            state.putFile("/xlog/" + (uuid != null ? uuid.text() : state.newId(8)) + ".zip", file(form).bytes, "application/zip");
            return Reply.ok();
        });
    }

    private static boolean knownBucket(State state, String bucket) {
        return state.data.getAsJsonObject("upload_buckets").entrySet().stream()
                .anyMatch(e -> e.getValue().getAsString().equals(bucket));
    }

    /** The path of a URL this server answered for an upload; refused when it holds no such file. */
    static String stored(State state, String url) {
        String path = url == null ? null : URI.create(url).getPath();
        if (path == null || state.file(path) == null) {
            throw Reply.fail(Reply.BAD_INPUT, "图片未上传：" + url);
        }
        return path;
    }

    private static JsonObject signatures(State state) {
        if (!state.data.has("upload_signatures")) {
            state.data.add("upload_signatures", new JsonObject());
        }
        return state.data.getAsJsonObject("upload_signatures");
    }

    /** Uses up the form's signature and returns its bucket; refuses one not issued or expired. */
    private static String takeSignature(State state, Map<String, Part> form) {
        Part sign = form.get("sign");
        JsonElement issued = sign == null ? null : signatures(state).remove(sign.text());
        if (issued == null || issued.getAsJsonObject().get("expire_time").getAsLong() < state.nowSeconds()) {
            throw Reply.fail(Reply.BAD_INPUT, "签名无效或已过期");
        }
        return issued.getAsJsonObject().get("bucket_tag").getAsString();
    }

    private static Part file(Map<String, Part> form) {
        Part file = form.get("file");
        if (file == null || file.bytes.length == 0) {
            throw Reply.fail(Reply.BAD_INPUT, "缺少文件");
        }
        return file;
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String fileName;
        String type;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> form(Request r) {
        String contentType = r.contentType == null ? "" : r.contentType;
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) {
            throw Reply.fail(Reply.BAD_INPUT, "须为 multipart/form-data");
        }
        byte[] delimiter = ("--" + contentType.substring(at + "boundary=".length()).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        byte[] body = r.bytes;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersFrom = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersFrom);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersFrom);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersFrom, headersEnd - headersFrom, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring("content-type:".length()).trim();
                }
            }
            int from = headersEnd + 4;
            part.bytes = new byte[Math.max(0, next - 2 - from)];
            System.arraycopy(body, from, part.bytes, 0, part.bytes.length);
            if (name != null) {
                parts.put(name, part);
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        for (String item : header.split(";")) {
            String[] pair = item.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(key)) {
                return pair[1].replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
