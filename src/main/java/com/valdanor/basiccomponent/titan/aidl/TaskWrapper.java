package com.valdanor.basiccomponent.titan.aidl;

/**
 * A long-link task kept by its id.
 */
public class TaskWrapper {
}
