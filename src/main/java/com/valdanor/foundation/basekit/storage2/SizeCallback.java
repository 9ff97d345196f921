package com.valdanor.foundation.basekit.storage2;

/**
 * Gets app, data and cache byte counts; all zeros when unknown.
 */
public interface SizeCallback {


    /**
     * Performs this operation on the given argument.
     *
     * @param result an array contains file size info. index 0: size of app. index 1: size of data. index 2: size of cache
     */
    void onResult(long[] result);
}
