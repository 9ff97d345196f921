package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class HotfixClassLoader4 extends DexClassLoader {
    public HotfixClassLoader4(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
