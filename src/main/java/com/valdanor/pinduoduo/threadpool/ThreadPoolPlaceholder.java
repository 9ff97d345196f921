/*
 * Empty class; ThreadPoolManager2.getCurrentThreadTask returns it, null by default.
 */
package com.valdanor.pinduoduo.threadpool;

public class ThreadPoolPlaceholder {

}
