/*
 * Callback for a long-pressed item, given its message entity, its view and its position.
 */
package com.valdanor.deliver.message.listener;

import android.view.View;

import com.valdanor.deliver.message.entity.BaseMsgEntity;

public interface ItemLongClickListener {
    void onItemLongClick(BaseMsgEntity msgEntity, View view, int position);
}
