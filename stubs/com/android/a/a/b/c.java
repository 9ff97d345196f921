// Stand-in for an interface of the web-kernel SDK, which no registry serves.
package com.android.a.a.b;

/**
 * Host thread pool.
 */
public interface c {

    void b(Runnable task, String name, long delayMillis);
}
