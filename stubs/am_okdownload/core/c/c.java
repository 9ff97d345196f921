// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.c;

import java.util.List;

/**
 * What a connection learned while connecting: the URL asked for and the remote IPs it reached.
 */
public class c {
    public String a;
    public List<String> b;
}
