package com.tencent.mars.xlog;

/**
 * Stand-in for the Mars xlog log-record type, which no registry serves. The tree only passes it
 * through XLogCacheListener and reads none of its members.
 */
public class XLoggerInfo {
}
