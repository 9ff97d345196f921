// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A connection made with an OkHttpClient.
 */
public class b_2 implements a_2, a_2.a_3 {
    private final OkHttpClient client;
    private final Request.Builder requestBuilder;
    private final c connectInfo;
    private Call call;
    private Response response;

    public b_2(OkHttpClient client, String url, c connectInfo) {
        this.client = client;
        this.requestBuilder = new Request.Builder().url(url);
        this.connectInfo = connectInfo;
        if (connectInfo != null) {
            connectInfo.a = url;
        }
    }

    @Override
    public void a(String name, String value) {
        requestBuilder.addHeader(name, value);
    }

    @Override
    public boolean a(String method) {
        requestBuilder.method(method, null);
        return true;
    }

    @Override
    public a_3 a() throws IOException {
        call = client.newCall(requestBuilder.build());
        response = call.execute();
        if (connectInfo != null && response.request() != null) {
            List<String> urls = new ArrayList<>();
            urls.add(response.request().url().toString());
            connectInfo.b = urls;
        }
        return this;
    }

    @Override
    public void b() {
        if (response != null) {
            response.close();
        }
        response = null;
    }

    @Override
    public Map<String, List<String>> c() {
        return requestBuilder.build().headers().toMultimap();
    }

    @Override
    public int d() throws IOException {
        if (response == null) {
            throw new IOException("Please invoke execute first!");
        }
        return response.code();
    }

    @Override
    public InputStream e() throws IOException {
        ResponseBody body = response != null ? response.body() : null;
        if (body == null) {
            throw new IOException("no body found on response!");
        }
        return body.byteStream();
    }

    @Override
    public Map<String, List<String>> f() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public String b(String name) {
        return response == null ? null : response.header(name);
    }

    @Override
    public String g() {
        Response prior = response != null ? response.priorResponse() : null;
        return prior != null && am_okdownload.e.a(prior.code()) ? response.request().url().toString() : null;
    }
}
