package com.valdanor.basiccomponent.memorydump;

/**
 * Writes a heap dump of this process to the given path; true when it was written.
 */
interface Dumper {
    boolean dump(String path);
}
