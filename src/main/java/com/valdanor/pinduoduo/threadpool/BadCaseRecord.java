/*
 * Empty marker type; ThreadPoolManager2.consumeBadCaseRecord returns one, null by default.
 */
package com.valdanor.pinduoduo.threadpool;

public interface BadCaseRecord {
}
