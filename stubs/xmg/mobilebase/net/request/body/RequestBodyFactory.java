// Stand-in for the maker's networking library, which no registry serves: its request-body helper.
package xmg.mobilebase.net.request.body;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds a JSON object body from the fields added, in order. Null values are left out.
 */
public final class RequestBodyFactory {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private static final Gson GSON = new Gson();

    private RequestBodyFactory() {
    }

    public static final class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        public static Builder create() {
            return new Builder();
        }

        public Builder add(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        public RequestBody build() {
            return RequestBody.create(JSON, GSON.toJson(fields));
        }
    }
}
