/*
 * Keeps a footer item at the end of the adapter's list and drives it through the load-more states.
 * Scroll callbacks queue a short, debounced check on the main thread. When the end of the list is
 * in view, the check switches the footer to loading and calls the listener. The host then calls
 * finishLoading to clear the loading flag, or setLoadMoreEnabled(false) to show the no-more
 * footer. Every list passed to a(List) is copied and ends with a LoadMoreItem. attachRecyclerView
 * must come first, and the layout manager must be a LinearLayoutManager.
 */
package com.valdanor.foundation.uikit.adapter;

import a.a.a.e;
import a.a.a.f;
import a.a.a.j;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoadMoreAdapter extends e {

    /**
     * Off by default, so no load starts until setLoadMoreEnabled(true) is called.
     */
    private boolean loadMoreEnabled = false;
    private RecyclerView recyclerView;
    private boolean loading = false;
    private OnLoadMoreListener listener;

    /**
     * Runs on the main looper, so tryLoadMore changes the adapter on the UI thread; message 0 is
     * the only check the scroll listener queues.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tryLoadMore();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Removing the pending check before posting keeps at most one queued, so a burst
                // of scroll events leads to a single tryLoadMore shortly after the last one.
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                handler.sendEmptyMessageDelayed(0, 10);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 && dy >= 0) {
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                handler.sendEmptyMessageDelayed(0, 20);
            }

        }
    };

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public LoadMoreAdapter() {
        this(new CopyOnWriteArrayList<>(), new f());
    }

    public LoadMoreAdapter(List<Object> items, j pool) {
        super(items, pool);
        this.a(LoadMoreItem.class, new LoadMoreViewBinder());
        // Adds a status-0 (GONE) footer to the caller's own list; a(items) then sees a
        // LoadMoreItem last and does not append a second one.
        items.add(new LoadMoreItem(0));
        this.a(items);
    }

    /**
     * Must be called before any queued check runs, because tryLoadMore reads this.recyclerView and
     * casts its layout manager to LinearLayoutManager.
     */
    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnScrollListener(this.scrollListener);
    }

    // Starts loading once the item before the footer is completely visible.
    private void tryLoadMore() {
        // Example: with 20 rows plus the footer, lastPosition is 20, and a load starts once
        // position 19 or later is fully visible; with only the footer, lastPosition is 0 and even
        // -1 (nothing fully visible) passes.
        int lastPosition = this.getItemCount() - 1;
        int lastVisiblePosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        if (!loading && loadMoreEnabled && lastVisiblePosition >= lastPosition - 1) {
            // Stays true until finishLoading, so later checks do nothing in between, even when no
            // listener is set.
            loading = true;
            List<?> items = this.f();
            ((List<Object>) items).set(SafeCollections.size(items) - 1, new LoadMoreItem(1));
            this.a(items);
            this.notifyItemChanged(SafeCollections.size(items) - 1);
            if (this.listener != null) {
                this.listener.onLoadMore();
            }
        }
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
        // Enabling only sets the flag and leaves the footer as it is; disabling shows the no-more
        // footer at once.
        if (!enabled) {
            List<?> items = this.f();
            ((List<Object>) items).set(SafeCollections.size(items) - 1, new LoadMoreItem(LoadMoreStatus.LOADMORE_STATUS_NOMORE));
            this.a(items);
            this.notifyItemChanged(SafeCollections.size(items) - 1);
        }
    }

    @Override
    public void a(List<?> items) {
        // Works on a copy, so later changes to the caller's list don't reach what is passed on; a
        // list that is empty or does not end with a LoadMoreItem gets a GONE footer, so new data
        // resets the footer to hidden.
        CopyOnWriteArrayList<Object> newItems = new CopyOnWriteArrayList<>(items);
        if (newItems.isEmpty() || !(SafeCollections.get(newItems, SafeCollections.size(newItems) -1) instanceof LoadMoreItem)) {
            newItems.add(new LoadMoreItem(LoadMoreStatus.LOADMORE_STATUS_GONE));
        }
        super.a(newItems);
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    public void finishLoading(boolean hasError) {
        // Clears the flag first so the next check can start another load; the cast below throws
        // unless the list from f() is a CopyOnWriteArrayList.
        this.loading = false;
        List<Object> items = (CopyOnWriteArrayList<Object>) this.f();
        if (hasError) {
            items.set(SafeCollections.size(items) - 1, new LoadMoreItem(LoadMoreStatus.LOADMORE_STATUS_GONE));
        } else {
            items.set(SafeCollections.size(items) - 1, new LoadMoreItem(LoadMoreStatus.LOADMORE_STATUS_ERROR));
        }
        this.a(items);
        this.notifyItemChanged(SafeCollections.size(items) - 1);
    }
}
