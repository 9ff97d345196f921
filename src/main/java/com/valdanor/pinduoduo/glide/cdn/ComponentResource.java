/*
 * Holds the bytes of a resource found by ComponentResourceManager; getData returns null if no
 * array is set.
 */
package com.valdanor.pinduoduo.glide.cdn;

public class ComponentResource {
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
