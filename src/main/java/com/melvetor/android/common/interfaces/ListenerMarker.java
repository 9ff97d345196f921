/*
 * Empty marker interface with no methods for implementing types to supply.
 */
package com.melvetor.android.common.interfaces;

public interface ListenerMarker {
}
