package com.valdanor.pinduoduo.arch.vita.database.uri;

/**
 * The UriInfo table could not be read or written: its lock timed out or the database failed.
 */
public class UriTableAccessException extends Exception {
}
