package com.valdanor.pinduoduo.c_so_loader;

/**
 * Loads a shared library from bytes held in memory. Backed by the native library "CSoLoader",
 * which MemSoManager loads before the first call. Returns "SUCCESS" or the loader's error text.
 */
public class CSoLoader {

    public static native String loadMemSo(String soName, byte[] bytes, int length);
}
