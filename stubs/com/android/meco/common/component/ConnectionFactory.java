// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.common.component;

/**
 * Handed to the kernel through the component provider; the layer calls no member of it.
 */
public interface ConnectionFactory {
}
