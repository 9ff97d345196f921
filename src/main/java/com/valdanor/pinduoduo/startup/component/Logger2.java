package com.valdanor.pinduoduo.startup.component;

/**
 * The startup component's logger under its other name: setPrinter and LogPrinter are
 * com.valdanor.pinduoduo.log.Logger2's.
 */
public class Logger2 extends com.valdanor.pinduoduo.log.Logger2 {
}
