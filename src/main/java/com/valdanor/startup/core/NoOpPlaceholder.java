/*
 * Empty class with no fields or methods.
 */
package com.valdanor.startup.core;

public class NoOpPlaceholder {
}
