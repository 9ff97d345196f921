/*
 * Lets an implementation report the number of threads to use.
 */
package com.bumptech.glide.load.engine.executor;

public interface ThreadCount {
    int getThreadCount();
}
