/*
 * Listener for a paged goods list that receives each loaded page or a finished signal.
 */
package com.valdanor.deliver.commodity;

import com.valdanor.deliver.commodity.entity.RecommendResponse;

import java.util.List;

public  interface  GoodsCallback {
    void onGoodsLoaded(List<RecommendResponse.Goods> goodsList, boolean hasMore, boolean isNewRequest);
    void onLoadFinished(boolean isFinished);

}
