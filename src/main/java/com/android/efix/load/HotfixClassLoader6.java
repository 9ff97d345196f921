package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class HotfixClassLoader6 extends DexClassLoader {
    public HotfixClassLoader6(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
