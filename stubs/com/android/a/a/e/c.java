// Stand-in for an interface of the web-kernel SDK, which no registry serves.
package com.android.a.a.e;

/**
 * A condition the kernel asks the host about.
 */
public interface c {

    boolean a();
}
