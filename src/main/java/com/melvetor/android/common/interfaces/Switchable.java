/*
 * Single-method contract that lets a type report whether it is enabled.
 */
package com.melvetor.android.common.interfaces;

public interface Switchable {

    boolean isEnabled();

}
