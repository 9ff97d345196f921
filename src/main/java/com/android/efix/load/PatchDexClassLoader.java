/*
 * A separate DexClassLoader subtype with no added behaviour; the constructor passes every argument
 * straight through.
 */
package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class PatchDexClassLoader extends DexClassLoader {
    public PatchDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
