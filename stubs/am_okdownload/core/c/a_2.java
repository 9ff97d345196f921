// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.c;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

/**
 * A connection of the download engine: add headers and a method, execute, release.
 */
public interface a_2 {
    void a(String name, String value);

    boolean a(String method) throws ProtocolException;

    a_3 a() throws IOException;

    void b();

    Map<String, List<String>> c();

    /**
     * The executed connection: response code, body, headers and redirect location.
     */
    interface a_3 {
        int d() throws IOException;

        InputStream e() throws IOException;

        Map<String, List<String>> f();

        String b(String name);

        String g();
    }

    /**
     * Makes the connection for a URL; engineType picks OkHttp or the CDN client.
     */
    interface b_2 {
        a_2 a(String url, int engineType, boolean supportSpeedLimit, c connectInfo) throws IOException;
    }
}
