// Stand-in for an interface of the web-kernel SDK, which no registry serves.
package com.android.a.a.a;

/**
 * Host services the kernel reads: AB switches, config values (a), experiment values (b) and the
 * handled-exception reporter.
 */
public interface a_2 {

    boolean a(String key, boolean defValue);

    String a(String key, String defValue);

    String b(String key, String defValue);

    void a(Throwable throwable);
}
