/*
 * Click callback that passes the position of the clicked item.
 */
package com.valdanor.deliver.assignment.listener;

public interface IndexedItemClickListener {
    void OnItemClick(int position);
}
