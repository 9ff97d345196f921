/*
 * Single no-argument callback that signals an action was taken.
 */
package com.valdanor.deliver.assignment.listener;

public interface ActionListener {
    void onAction();
}
