/*
 * Callback that receives a RecyclerView adapter position reported by ImpressionTracker.
 */
package com.valdanor.deliver.commodity.impression;

public interface ImpressionListener {
    void onImpression(int position);
}
