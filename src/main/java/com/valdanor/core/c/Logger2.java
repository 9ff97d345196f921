package com.valdanor.core.c;

/**
 * Another name of the core log facade; all of its methods are com.valdanor.core.log.Logger2's.
 */
public class Logger2 extends com.valdanor.core.log.Logger2 {
}
