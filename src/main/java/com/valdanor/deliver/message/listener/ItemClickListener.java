/*
 * Callback that receives the message entity of a clicked list item.
 */
package com.valdanor.deliver.message.listener;

import com.valdanor.deliver.message.entity.BaseMsgEntity;

public interface ItemClickListener {
    void OnItemClick(BaseMsgEntity msgEntity);
}
