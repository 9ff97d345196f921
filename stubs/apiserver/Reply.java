package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the API server stand-in: the envelope the app reads (BaseHttpEntity): success,
 * error_code, the message under both error_msg (the net layer's HttpError) and error_message
 * (BaseHttpEntity), and the payload under "data" or, for the /sixers and /kiana callers,
 * "result".
 */
public final class Reply {

    /** Wrong or missing input: a wrong password or code, a bad field. */
    public static final int BAD_INPUT = 1000;
    /** Something the request names doesn't exist (a task, an invitation, an advertisement). */
    public static final int NOT_FOUND = 1001;
    /** No token, or one the server didn't give out: the app logs out (HttpCall). */
    public static final int NOT_LOGGED_IN = 40001;

    private Reply() {
    }

    /** success with the payload under "data" (null: no payload). */
    public static JsonObject data(JsonElement data) {
        return ok("data", data);
    }

    /** success with the payload under "result" (null: no payload). */
    public static JsonObject result(JsonElement result) {
        return ok("result", result);
    }

    public static JsonObject ok() {
        return ok("data", null);
    }

    public static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("error_code", code);
        reply.addProperty("error_msg", message);
        reply.addProperty("error_message", message);
        return reply;
    }

    /** Thrown by a handler to answer with an error envelope. */
    public static Failure fail(int code, String message) {
        return new Failure(code, message);
    }

    private static JsonObject ok(String key, JsonElement payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("error_code", 0);
        if (payload != null) {
            reply.add(key, payload);
        }
        return reply;
    }

    public static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
