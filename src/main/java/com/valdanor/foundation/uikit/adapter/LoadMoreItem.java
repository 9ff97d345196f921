/*
 * Footer row model holding one LoadMoreStatus code, replaced whenever the status changes.
 */
package com.valdanor.foundation.uikit.adapter;

class LoadMoreItem {

    public int status;

    LoadMoreItem(int status) {
        this.status = status;
    }
}
