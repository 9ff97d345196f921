/*
 * Pages recommended goods from the server and hands them to a GoodsCallback. refresh makes a new
 * list id and asks for page 1 from offset 0, while loadMore reuses the stored list id, offset and
 * page index. Both go through requestGoodList, which posts the parameters as JSON; a usable
 * response reaches handleGoodList, which advances offset and pageIndex before delivering the
 * goods, and other outcomes end in onLoadFinished. Both delivery paths pass the callback set by
 * setGoodListView through Safe.ifPresent.
 */
package com.valdanor.deliver.commodity.presenter;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.commodity.GoodsCallback;
import com.valdanor.deliver.commodity.entity.RecommendResponse;
import com.valdanor.deliver.commodity.provider.ListIdProvider;
import com.valdanor.deliver.commodity.ui.recgoods.GoodViewHolder;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodListPresenter {
	public static PatchInvoker patchInvoker;
	private ListIdProvider listIdProvider;

	private int offset;
	private long pageSn;
	private long pageElSn;
	private int pageId;
	private GoodsCallback goodListView;
	private int pageIndex;
	private static final int PAGE_SIZE = 20;
	private int pageSize;
	private String listId;

	public GoodListPresenter(long pageSn, long pageElSn) {
		// Field defaults are assigned first and then the arguments; pageIndex and listId stay at 0
		// and empty, so loadMore called before any refresh sends an empty list id and page 0.
		if (PatchProxy.proxy(new Object[] { pageSn, pageElSn }, this, patchInvoker, false, 968).intercepted) return;
		this.offset = 0;
		this.listId = "";
		this.pageSn = 0L;
		this.pageElSn = 0L;
		this.pageIndex = 0;
		this.pageSize = PAGE_SIZE;
		this.pageId = 3482;
		listIdProvider = new ListIdProvider();
		this.pageSn = pageSn;
		this.pageElSn = pageElSn;
	}

	public void setGoodListView(GoodsCallback goodListView) {
		this.goodListView = goodListView;

	}

	/**
	 * Starts a new list with a fresh list id from the first page.
	 */
	public void refresh() {
		if (PatchProxy.proxy(this, patchInvoker, false, 978).intercepted) {
			return;
		}
		PLog.i("GoodListPresenter", "refresh");
		listIdProvider.generateListId();
		listId = listIdProvider.getListId();
		// The request asks for page 1, and a successful response raises pageIndex to 2, so the
		// next loadMore asks for page 2.
		offset = 0;
		pageIndex = 1;
		requestGoodList(true, pageId, listId, 0, pageSn, pageElSn, 1, PAGE_SIZE);
	}

	/**
	 * 加载更多
	 */
	public void loadMore() {
		if (PatchProxy.proxy(this, patchInvoker, false, 985).intercepted) {
			return;
		}
		PLog.i("GoodListPresenter", "load more");
		// Uses the offset and page index left by the last successful response; after a failed
		// request they are unchanged, so the same page is asked for again.
		requestGoodList(false, pageId, listId, offset, pageSn, pageElSn, pageIndex, PAGE_SIZE);
	}

	/**
	 * 请求API，获取商品数据
	 */
	private void requestGoodList(boolean isNewRequest, int pageId, String listId, int offset, long pageSn, long pageElSn, int pageIndex, int pageSize) {
		if (PatchProxy.proxy(new Object[] { isNewRequest, pageId, listId, offset, pageSn, pageElSn, pageIndex, pageSize },
			this, patchInvoker, false, 991).intercepted) {
			return;
		}
		Map<String, Object> params = new HashMap<>();
		SafeCollections.put(params, "page_id", pageId);
		SafeCollections.put(params, "page_sn", pageSn);
		SafeCollections.put(params, "page_el_sn", pageElSn);
		SafeCollections.put(params, "list_id", listId);
		SafeCollections.put(params, "off_set", offset);
		SafeCollections.put(params, "page_index", pageIndex);
		SafeCollections.put(params, "page_size", pageSize);

		PLog.i("GoodListPresenter", "refresh good list, isNewRequest: " + isNewRequest + ", params: " + params);
		// The parameters are logged first; with any identifier at zero no request is sent and the
		// view gets onLoadFinished(false). pageSn and pageElSn come only from the constructor, so
		// this holds for every request of this presenter.
		if (pageSn == 0 || pageElSn == 0 || pageId == 0) {
			notifyLoadFinished(false);
			return;
		}
		HttpUtils.postJsonObject("/api/logistics_roubaix/user/recommend/goods", null, params, new ParsedCallback<RecommendResponse>() {
			public PatchInvoker patchInvoker;

			@Override
			public void onResult(int statusCode, RecommendResponse result) {
				if (PatchProxy.proxy(new Object[] { statusCode, result }, this, patchInvoker, false, 937).intercepted) return;
				// A null body or null data ends with onLoadFinished(true), unlike the raw-result
				// path below, which passes false.
				if (result == null || result.data == null) {
					PLog.e("GoodListPresenter", "code: " + statusCode + ", errorMsg: " + (result == null ? "" : result.errorMsg));
					notifyLoadFinished(true);
					return;
				}
				RecommendResponse.RecommendData data = result.data;
				if (data.recGoodsList == null) {
					notifyLoadFinished(true);
					return;
				}
				// The jump URL goes into a static field on GoodViewHolder, shared by every holder,
				// before the goods are delivered.
				GoodViewHolder.goodsJumpUrl = data.goodsJumpUrl;
				handleGoodList(data.recGoodsList, isNewRequest, data.hasMore);
			}

			@Override
			public void onRawResult(int statusCode, String data) {
				if (PatchProxy.proxy(new Object[] { statusCode, data }, this, patchInvoker, false, 938).intercepted) return;
				// Reached through the raw-result callback; the load is reported as failed and the
				// raw body is logged.
				notifyLoadFinished(false);
				PLog.e("GoodListPresenter", "code: " + statusCode + ", errorMsg: " + data);
			}
		});
	}


	private void handleGoodList(List<RecommendResponse.Goods> goodsList, boolean isNewRequest, boolean hasMore) {
		if (PatchProxy.proxy(new Object[] { goodsList, isNewRequest, hasMore }, this, patchInvoker, false, 994).intercepted) return;
		// offset grows by the number of goods actually received. Example: refresh returns 20
		// goods, so offset becomes 20 and pageIndex goes from 1 to 2.
		offset += SafeCollections.size(goodsList);
		pageIndex++;
		PLog.i("GoodListPresenter", "handleGoodList goodsList size: " + SafeCollections.size(goodsList)
			+ ", isNewRequest: " + isNewRequest + ", hasMore: " + hasMore
			+ ", mOffset: " + offset + ", mPageIndex: " + pageIndex
		);
		Safe.ifPresent(goodListView, (GoodsCallback goodsCallback) -> deliverGoods(goodsList, hasMore, isNewRequest, goodsCallback));
	}

	private static void deliverGoods(List<RecommendResponse.Goods> goodsList, boolean hasMore, boolean isNewRequest, GoodsCallback goodsCallback) {
		if (PatchProxy.proxy(new Object[] { goodsList, hasMore, isNewRequest, goodsCallback }, null, patchInvoker, true, 1024).intercepted) return;
		goodsCallback.onGoodsLoaded(goodsList, hasMore, isNewRequest);
	}

	private void notifyLoadFinished(boolean isSuccess) {
		if (PatchProxy.proxy(new Object[] { isSuccess }, this, patchInvoker, false, 1005).intercepted) return;
		Safe.ifPresent(goodListView, (GoodsCallback goodsCallback) -> deliverLoadFinished(isSuccess, goodsCallback));
	}

	private static void deliverLoadFinished(boolean isSuccess, GoodsCallback goodsCallback) {
		if (PatchProxy.proxy(new Object[] { isSuccess, goodsCallback }, null, patchInvoker, true, 1013).intercepted) return;
		goodsCallback.onLoadFinished(isSuccess);
	}
}
