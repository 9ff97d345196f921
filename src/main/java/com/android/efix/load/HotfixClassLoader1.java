package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class HotfixClassLoader1 extends DexClassLoader {
    public HotfixClassLoader1(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
