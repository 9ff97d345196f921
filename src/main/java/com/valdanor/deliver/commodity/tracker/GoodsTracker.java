/*
 * Static helpers that send goods tracking events through EventTracker, passing the goods id (and,
 * in reportGoodsEvent, the scene) as extra parameters next to the caller's params. Both return
 * without tracking when the event name or goods id is null or empty.
 */
package com.valdanor.deliver.commodity.tracker;

import android.text.TextUtils;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.foundation.basekit.utils.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class GoodsTracker {
	public static PatchInvoker patchInvoker;

	public static void reportGoodsEvent(String goodsId, String scene, String eventName, Map<String, String> params) {
		if (PatchProxy.proxy(new Object[] { goodsId, scene, eventName, params }, null, patchInvoker, true, 1000).intercepted) return;
		if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(goodsId)) {
			return;
		}
		Map<String, String> appendParams = new HashMap<>();
		SafeCollections.put(appendParams, "goods_id", goodsId);
		// scene is not checked, so a null or empty scene is still passed on through
		// SafeCollections.put.
		SafeCollections.put(appendParams, "scene", scene);
		// The last argument is true here and false in reportGoodsSimpleEvent; what it changes is
		// decided inside EventTracker.
		EventTracker.trackEvent(eventName, params, appendParams, true);
	}

	public static void reportGoodsSimpleEvent(String goodsId, String eventName, Map<String, String> params) {
		if (PatchProxy.proxy(new Object[] { goodsId, eventName, params }, null, patchInvoker, true, 1003).intercepted) return;
		if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(goodsId)) {
			return;
		}

		Map<String, String> appendParams = new HashMap<>();
		SafeCollections.put(appendParams, "goods_id", goodsId);
		EventTracker.trackEvent(eventName, params, appendParams, false);
	}
}
