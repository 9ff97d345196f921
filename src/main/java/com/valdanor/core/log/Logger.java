package com.valdanor.core.log;

/**
 * Another name of the core log facade; all of its methods are Logger2's.
 */
public class Logger extends Logger2 {
}
