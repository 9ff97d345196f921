/*
 * Click callback for an item that carries no position or data.
 */
package com.valdanor.deliver.assignment.listener;

public interface SimpleItemClickListener {
    void OnItemClick();
}
