/*
 * Decides whether the item at an adapter position counts as visible in a RecyclerView, with one
 * overload each for linear, custom and staggered-grid layout managers. Each overload finds the
 * item's view through the layout manager, clips its extent along the manager's orientation to the
 * RecyclerView's bounds, and divides the clipped length by the item's full length. A ratio of
 * three quarters or more counts as visible. A missing view or any zero width or height gives
 * false.
 */
package com.valdanor.deliver.commodity.impression;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.widget.CustomLayoutManager;

public class VisibilityChecker {
	public static PatchInvoker patchInvoker;

	public boolean isItemVisible(RecyclerView recyclerView, LinearLayoutManager layoutManager, int position) {
		// When the patch proxy reports the call intercepted, its boxed result is returned and the
		// measurement below is skipped.
		PatchResult patchResult = PatchProxy.proxy(new Object[] { recyclerView, layoutManager, position }, this, patchInvoker, false, 1015);
		if (patchResult.intercepted)
			return (Boolean) patchResult.result;
		boolean isVisible = false;
		View view = layoutManager.findViewByPosition(position);
		// The do-while(false) lets a failed precondition break straight to the default false
		// result.
		do {
			// A view not laid out at this position, or a list not yet measured, is treated as not
			// visible.
			if (view == null || view.getWidth() == 0 || view.getHeight() == 0 || recyclerView.getWidth() == 0 || recyclerView.getHeight() == 0) {
				break;
			}
			int start = 0;
			int end = 0;
			int size = 0;
			switch (layoutManager.getOrientation()) {
				case OrientationHelper.HORIZONTAL:
					// A negative left edge means the item is scrolled partly off the start, so
					// clipping at 0 counts only the on-screen part.
					start = Math.max(0, view.getLeft());
					end = Math.min(recyclerView.getWidth(), view.getRight());
					size = view.getWidth();
					break;
				case OrientationHelper.VERTICAL:
					start = Math.max(0, view.getTop());
					end = Math.min(recyclerView.getHeight(), view.getBottom());
					size = view.getHeight();
					break;
			}
			// Example: a 200px item with top -60 and bottom 140 in a 1000px list gives 140 / 200 =
			// 0.7, not visible; with top -40 it gives 160 / 200 = 0.8, visible.
			float percent = (end - start) * 1.0f / size;
			if (percent >= 0.75) {
				isVisible = true;
			}
		} while (false);
		return isVisible;
	}

	/**
	 * Same measurement as the LinearLayoutManager overload, with the orientation taken from
	 * CustomLayoutManager.
	 */
	public boolean isItemVisible(RecyclerView recyclerView, CustomLayoutManager layoutManager, int position) {
		PatchResult patchResult = PatchProxy.proxy(new Object[] { recyclerView, layoutManager, position }, this, patchInvoker, false, 1017);
		if (patchResult.intercepted)
			return (Boolean) patchResult.result;
		boolean isVisible = false;
		View view = layoutManager.findViewByPosition(position);
		do {
			if (view == null || view.getWidth() == 0 || view.getHeight() == 0 || recyclerView.getWidth() == 0 || recyclerView.getHeight() == 0) {
				break;
			}
			int start = 0;
			int end = 0;
			int size = 0;
			switch (layoutManager.getOrientation()) {
				case OrientationHelper.HORIZONTAL:
					start = Math.max(0, view.getLeft());
					end = Math.min(recyclerView.getWidth(), view.getRight());
					size = view.getWidth();
					break;
				case OrientationHelper.VERTICAL:
					start = Math.max(0, view.getTop());
					end = Math.min(recyclerView.getHeight(), view.getBottom());
					size = view.getHeight();
					break;
			}
			float percent = (end - start) * 1.0f / size;
			if (percent >= 0.75) {
				isVisible = true;
			}
		} while (false);
		return isVisible;
	}

	public boolean isItemVisible(RecyclerView recyclerView, StaggeredGridLayoutManager layoutManager, int position) {
		PatchResult patchResult = PatchProxy.proxy(new Object[] { recyclerView, layoutManager, position }, this, patchInvoker, false, 1022);
		if (patchResult.intercepted)
			return (Boolean) patchResult.result;
		boolean isVisible = false;
		View view = layoutManager.findViewByPosition(position);
		do {
			if (view == null || view.getWidth() == 0 || view.getHeight() == 0 || recyclerView.getWidth() == 0 || recyclerView.getHeight() == 0) {
				break;
			}
			int start = 0;
			int end = 0;
			int size = 0;
			// total is the list's length along the scroll axis, used to find items too long to
			// ever show three quarters of themselves.
			int total = 0;
			switch (layoutManager.getOrientation()) {
				case OrientationHelper.HORIZONTAL:
					start = Math.max(0, view.getLeft());
					end = Math.min(recyclerView.getWidth(), view.getRight());
					size = view.getWidth();
					total = recyclerView.getWidth();
					break;
				case OrientationHelper.VERTICAL:
					start = Math.max(0, view.getTop());
					end = Math.min(recyclerView.getHeight(), view.getBottom());
					size = view.getHeight();
					total = recyclerView.getHeight();
					break;
			}
			// An item larger than the list counts as visible only when it spans the whole list.
			if (size > 0 && total > 0 && total * 1.0f / size < 0.75) {
				// Example: a 2000px item in a 1000px list gives 1000 / 2000 = 0.5, so it is
				// visible only when clipping yields start 0 and end 1000.
				isVisible = start == 0 && end == total;
			} else {
				float percent = (end - start) * 1.0f / size;
				if (percent >= 0.75) {
					isVisible = true;
				}
			}
		} while (false);
		return isVisible;
	}
}
