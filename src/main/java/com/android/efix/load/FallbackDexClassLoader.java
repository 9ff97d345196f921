/*
 * A DexClassLoader subtype with no added behaviour; its constructor forwards all four arguments
 * unchanged.
 */
package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class FallbackDexClassLoader extends DexClassLoader {
    public FallbackDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
