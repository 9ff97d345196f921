// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.provider;

import java.io.File;

/**
 * Hands the kernel layer the directory of the installed kernel component, or null when none is
 * installed.
 */
public interface MecoFactory {

    File getComponentDir();
}
