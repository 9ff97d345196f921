/*
 * Integer codes for footer states, read by the footer view holder.
 */
package com.valdanor.foundation.uikit.adapter;

public @interface LoadMoreStatus {
    int LOADMORE_STATUS_GONE = 0;
    int LOADMORE_STATUS_LOADING = 1;
    int LOADMORE_STATUS_NOMORE = 2;
    int LOADMORE_STATUS_ERROR = 3;
}
