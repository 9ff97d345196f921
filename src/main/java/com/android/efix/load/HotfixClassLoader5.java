package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class HotfixClassLoader5 extends DexClassLoader {
    public HotfixClassLoader5(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
