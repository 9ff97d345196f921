package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * Passed between Java and the native client as a whole; its members are read and written on the
 * native side only, and a fresh one stands for the native defaults.
 */
public class StHttpBaseConfig {
}
