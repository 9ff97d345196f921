/*
 * Base adapter for paged lists: subclasses create and bind ordinary items, while view types 9997,
 * 9998 and 9999 are routed here to an empty view, a footer and a loading header. Loading more
 * starts in bindListView, which attaches scrollListener; scroll events post message 0 to a
 * main-thread handler, and its callback runs checkLoadMore. checkLoadMore asks LoadMoreListener
 * for the next page once the last visible position reaches a threshold. loadingMore then blocks
 * new requests until the caller reports the result through updateFooter, which also switches the
 * footer to success, retry or downgrade text. Holder attach, detach and recycle events go to the
 * holder itself and to registered AttachListeners.
 */
package com.valdanor.pinduoduo.app_base_ui.adapter;

import android.content.Context;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melvetor.android.common.http.downgrade.NetworkDowngradeManager;
import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.d.FooterViewHolder;
import com.valdanor.pinduoduo.app_base_ui.d.LoadingViewHolder;
import com.valdanor.pinduoduo.app_base_ui.d.SimpleViewHolder;
import com.valdanor.pinduoduo.app_base_ui.widget.LoadingHeader;
import com.valdanor.pinduoduo.app_base_ui.widget.ProductListView;
import com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler.ChildRecyclerView;
import com.valdanor.pinduoduo.attach.AttachListener;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;

/**
 * Template for list used paged browsing.
 */

public abstract class BaseLoadingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * List the scroll listener is bound to; checkLoadMore needs its layout manager and returns
     * while this is null.
     */
    private ProductListView listView;
    private ChildRecyclerView childRecyclerView;
    /**
     * Footer that updateFooter, the retry click and checkLoadMore act on; createFooterHolder
     * replaces it with each new footer.
     */
    public FooterViewHolder footerHolder;
    protected LoadingHeader loadingHeader;
    public LoadMoreListener loadMoreListener;
    /**
     * When true, the load threshold moves back from the last item by getFooterCount().
     */
    protected boolean hasFooter;
    /**
     * Default value for isEnabled, which gates checkLoadMore and chooses between the loading
     * footer and the no-more footer.
     */
    protected boolean enabled = false;
    /**
     * True from the moment a page is requested until updateFooter runs; checkLoadMore returns
     * while it is set, so each page is requested only once.
     */
    protected boolean loadingMore;
    private List<AttachListener> attachListeners;

    /**
     * Milliseconds the check waits after the latest scroll event.
     */
    protected long scrollDelay = 20;
    private BindListener bindListener;
    /**
     * The loading image is set when this is true or when loadingImageAllowed is false; while
     * loadingImageAllowed is true, the image simply follows this flag.
     */
    private boolean loadingImageShown = true;
    private boolean loadingImageAllowed = true;
    /**
     * Upper bound for getFooterCount.
     */
    private int maxFooterItems = 4;
    /**
     * Value handed to onLoadMoreAt: 0 normally and -1 after the footer retry button is tapped. It
     * is reset to 0 after each request.
     */
    private int loadOffset = 0;
    /**
     * When the threshold falls below 0, true uses position 0 and false uses the last item.
     */
    private boolean fallbackToFirst = true;

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Removes the listener so a detached adapter stops posting load checks; bindListView added
        // it to the list view.
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 9997 to 9999 are handled here; every other value goes to the subclass.
        switch (viewType) {
            case 9997:
                holder = createEmptyHolder(parent);
                break;
            case 9998:
                holder = createFooterHolder(parent);
                break;
            case 9999:
                holder = createLoadingHolder(parent);
                break;
            default:
                holder = createItemViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Called for every position, reserved types included, before any binding.
        if (bindListener != null) {
            bindListener.onBind(this, position);
        }
        switch (getItemViewType(position)) {
            // The empty view needs no binding because its full span is set when it is created.
            case 9997:
                break;
            case 9998:
                bindFooter(holder);
                break;
            case 9999:
                bindLoadingHeader(holder);
                break;
            default:
                bindItemViewHolder(holder, position);
                break;
        }
    }

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * override if needed
     */
    public boolean isEnabled() {
        // checkLoadMore and bindFooter both call this method, so an override changes load gating
        // and footer state together.
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void bindListView(ProductListView listView) {
        // The listener is registered before listView is stored; onScrollStateChanged reads
        // listView when the list settles.
        listView.addOnScrollListener(scrollListener);
        this.listView = listView;
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Each scroll cancels the pending check and, if allowed, posts a new one scrollDelay
            // ms later. During a fling only the last event therefore runs checkLoadMore, 20 ms
            // after it by default.
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            if (!shouldLoadMore(dx, dy)) {
                return;
            }
            // Equal counts mean every item is already laid out as a child view.
            if (recyclerView.getChildCount() == getItemCount()) {
                // don't load on page init
                return;
            }
            handler.sendEmptyMessageDelayed("BaseLoadingListAdapter#onScrolled", 0, scrollDelay);

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Only a list reporting status 4 gets a check when scrolling stops; the check
                    // runs 10 ms later and replaces any check still pending.
                    if (listView.getStatus() != 4) {
                        return;
                    }
                    if (handler.hasMessages(0)) {
                        handler.removeMessages(0);
                    }
                    handler.sendEmptyMessageDelayed("BaseLoadingListAdapter#onScrollStateChanged", 0, 10L);
                    break;
            }
        }

    };

    protected boolean shouldLoadMore(int dx, int dy) {
        // The default triggers only on downward scrolls; subclasses can override it to accept
        // other scroll movements.
        return dy > 0;
    }

    public void updateFooter(boolean haveMoreData) {
        // Cleared first, even when there is no footer, so the next checkLoadMore can request
        // again.
        loadingMore = false;
        FooterViewHolder holder = footerHolder;
        if (holder == null) {
            return;
        }
        // Stops the spinner started in bindFooter before hiding it.
        Animation animation = holder.iconView.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        SafeCollections.setVisibility(holder.iconView, View.GONE);
        holder.titleView.setVisibility(View.GONE);
        SafeCollections.setVisibility(holder.containerView, View.GONE);
        // With more data, the success subtitle is shown. Without more data, the action layout
        // shows either the downgrade text or the network error text with a retry button.
        if (haveMoreData) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.actionLayout.setVisibility(View.GONE);
            // 有更多数据
            holder.subtitleView.setText(R.string.app_base_ui_load_success);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.VISIBLE);

            Context ctx = NewBaseApplication.getContext();
            // 是否降级
            boolean isDowngraded = NetworkDowngradeManager.getInstance().isDowngraded() && NetworkUtils.isMobileNetwork(ctx);
            if (isDowngraded) {
                String text = ctx.getString(R.string.app_base_ui_down_grade_text);
                SafeCollections.setText(holder.priceView, text);
                holder.actionTextView.setVisibility(View.GONE);
            } else {
                String text = ctx.getString(R.string.app_base_ui_net_error_footer);
                SafeCollections.setText(holder.priceView, text);
                holder.actionTextView.setVisibility(View.VISIBLE);

                holder.actionTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry hides the footer text, marks the next request with offset -1 and
                        // checks at once; loadingMore was already cleared above, so the check can
                        // proceed.
                        footerHolder.subtitleView.setVisibility(View.GONE);
                        footerHolder.actionLayout.setVisibility(View.GONE);
                        loadOffset = -1;
                        checkLoadMore();
                    }
                });
            }
        }
    }

    public LoadingHeader getLoadingHeader() {
        return loadingHeader;
    }

    public void bindLoadingHeader(RecyclerView.ViewHolder holder) {
        // Holders of other types are ignored.
        if (!(holder instanceof LoadingViewHolder)) {
            return;
        }
        LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
        setFullSpan(loadingHolder.itemView);
        LoadingHeader header = loadingHolder.loadingHeader;
        // A header rebound while its load is still running is made visible again and its animation
        // is restarted.
        if (header != null && header.isLoading()) {
            if (header.getVisibility() == View.GONE) {
                header.setVisibility(View.VISIBLE);
            }
            header.startLoading();
        }
        // Keeps the first header seen; createLoadingHolder has normally set it already.
        if (loadingHeader == null) {
            loadingHeader = loadingHolder.loadingHeader;
        }
    }

    public void bindFooter(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof FooterViewHolder)) {
            return;
        }
        FooterViewHolder footerHolder = (FooterViewHolder) holder;
        setFullSpan(footerHolder.itemView);
        // Three states are possible. Enabled and loading shows the container, the spinning icon
        // and the title. Enabled and idle hides everything. Disabled shows only the no-more
        // subtitle. Each view is null-checked before use.
        if (isEnabled()) {
            if (loadingMore) {
                if (footerHolder.subtitleView != null) {
                    footerHolder.subtitleView.setVisibility(View.GONE);
                }
                if (footerHolder.actionLayout != null) {
                    footerHolder.actionLayout.setVisibility(View.GONE);
                }
                if (footerHolder.containerView != null) {
                    SafeCollections.setVisibility(footerHolder.containerView, View.VISIBLE);
                }
                if (footerHolder.iconView != null) {
                    SafeCollections.setVisibility(footerHolder.iconView, View.VISIBLE);
                    // A fresh rotate animation is loaded on every bind in the loading state.
                    Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext(),
                            R.anim.app_base_rotate_animation);
                    footerHolder.iconView.startAnimation(animation);
                }
                if (footerHolder.titleView != null) {
                    footerHolder.titleView.setVisibility(View.VISIBLE);
                }
            } else {
                if (footerHolder.containerView != null) {
                    SafeCollections.setVisibility(footerHolder.containerView, View.GONE);
                }
                if (footerHolder.iconView != null) {
                    SafeCollections.setVisibility(footerHolder.iconView, View.GONE);
                    if (footerHolder.iconView.getAnimation() != null) {
                        footerHolder.iconView.getAnimation().cancel();
                    }
                }
                if (footerHolder.titleView != null) {
                    footerHolder.titleView.setVisibility(View.GONE);
                }
                if (footerHolder.subtitleView != null) {
                    footerHolder.subtitleView.setVisibility(View.GONE);
                }
                if (footerHolder.actionLayout != null) {
                    footerHolder.actionLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (footerHolder.containerView != null) {
                SafeCollections.setVisibility(footerHolder.containerView, View.GONE);
            }
            if (footerHolder.iconView != null) {
                SafeCollections.setVisibility(footerHolder.iconView, View.GONE);
                if (footerHolder.iconView.getAnimation() != null) {
                    footerHolder.iconView.getAnimation().cancel();
                }
            }
            if (footerHolder.titleView != null) {
                footerHolder.titleView.setVisibility(View.GONE);
            }
            if (footerHolder.subtitleView != null) {
                footerHolder.subtitleView.setVisibility(View.VISIBLE);
                SafeCollections.setText(footerHolder.subtitleView, footerHolder.getNoMoreGoodsText());
            }
            if (footerHolder.actionLayout != null) {
                footerHolder.actionLayout.setVisibility(View.GONE);
            }
        }
        // This footer is adopted only if none is stored; createFooterHolder normally stores each
        // new one.
        if (this.footerHolder == null) {
            this.footerHolder = footerHolder;
        }
    }

    /**
     * In staggered grids the view spans all columns; other layout params are left as they are.
     */
    private void setFullSpan(View footerView) {
        ViewGroup.LayoutParams footerParams = footerView.getLayoutParams();
        if (footerParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) footerParams).setFullSpan(true);
        }
    }

    public RecyclerView.ViewHolder createLoadingHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.app_base_view_loading_header, parent, false);
        LoadingViewHolder loadingHolder = new LoadingViewHolder(view);
        loadingHeader = (LoadingHeader) view.findViewById(R.id.tv_loading);
        if (loadingHeader != null) {
            // While loadingImageAllowed is true, the image appears only when loadingImageShown is
            // true; 0 clears it.
            int res = (loadingImageShown || !loadingImageAllowed) ? R.drawable.common_img_loading : 0;
            loadingHeader.setLoadingImage(res);
        }
        loadingHolder.loadingHeader = loadingHeader;
        // Starts hidden; bindLoadingHeader shows it only while the header is loading.
        getLoadingHeader().setVisibility(View.GONE);
        return loadingHolder;
    }

    public void setLoadingImageShown(boolean shown) {
        // Does nothing when the value is unchanged. Otherwise the new value is applied to an
        // existing header at once, or used later when the header is created.
        if (shown == this.loadingImageShown) {
            return;
        }
        this.loadingImageShown = shown;
        if (loadingHeader != null) {
            int res = (shown || !loadingImageAllowed) ? R.drawable.common_img_loading : 0;
            loadingHeader.setLoadingImage(res);
        }
    }

    public RecyclerView.ViewHolder createFooterHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.app_base_item_productlist_footer, parent, false);
        FooterViewHolder holder = new FooterViewHolder(view);
        // The newest footer becomes the one that updateFooter and checkLoadMore act on.
        footerHolder = holder;
        return holder;
    }

    protected void checkLoadMore() {
        // Stops when disabled, when the list is empty, when already loading, or when no list with
        // a layout manager is bound yet.
        if (!isEnabled()) {
            return;
        }
        if (getItemCount() == 0) {
            return;
        }
        if (loadingMore) {
            return;
        }
        if (listView == null) {
            return;
        }
        RecyclerView.LayoutManager manager = listView.getLayoutManager();
        if (manager == null) {
            return;

        }
        //2种情况。
        //1.少于四个，取第一个。
        //2.大于四个,取大于四个前面的那个。
        int offsetPos = getItemCount() - 1;
        // Example: 10 items with hasFooter and maxFooterItems 4 give 9 - 4 = 5, so loading starts
        // once position 5 is visible.
        if (hasFooter) {
            offsetPos = offsetPos - getFooterCount();
        }
        // Example: 3 items with hasFooter give 2 - 3 = -1. With fallbackToFirst this becomes 0, so
        // any visible item triggers a load; otherwise the last item, position 2, must be visible.
        if (offsetPos < 0) {
            if (fallbackToFirst) {
                offsetPos = 0;
            } else {
                offsetPos = getItemCount() - 1;
            }
        }
        // Stays -1, which equals NO_POSITION, for layout managers that are neither linear nor
        // staggered, so the check below ends the call.
        int lastVisible = -1;
        if (manager instanceof LinearLayoutManager) {
            lastVisible = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        } else if (manager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) manager;
            // For staggered grids the largest last-visible position across all spans is used,
            // skipping spans that report NO_POSITION.
            for (int i : grid.findLastVisibleItemPositions(null)) {
                if (i == RecyclerView.NO_POSITION) {
                    continue;
                }
                if (i > lastVisible) {
                    lastVisible = i;
                }
            }
        }
        if (lastVisible == RecyclerView.NO_POSITION) {
            return;
        }

        if (lastVisible >= offsetPos) {
            // Set before calling out, so checks posted in the meantime return early.
            loadingMore = true;
            if (loadMoreListener != null) {
                // onLoadMoreAt receives loadOffset first and onLoadMore runs after it. The offset
                // is then reset, so a retry's -1 is passed only once.
                loadMoreListener.onLoadMoreAt(loadOffset);
                loadMoreListener.onLoadMore();
                loadOffset = 0;
                if (footerHolder != null) {
                    // Rebinds the footer directly so the spinner shows without waiting for the
                    // adapter to rebind it.
                    bindFooter(footerHolder);
                }
            }
        }
    }

    /**
     * Every message on handler runs checkLoadMore, whatever its what value. This field is declared
     * before handler because field initializers run in order; declaring it after would pass a null
     * callback to newMainHandler.
     */
    private PddHandler.HandleCallback messageCallback =
            new PddHandler.HandleCallback() {

                @Override
                public void handleMessage(Message msg) {
                    checkLoadMore();
                }
            };

    /**
     * Runs on the main thread, so checkLoadMore and the footer updates it triggers stay on the UI
     * thread.
     */
    protected PddHandler handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI,
            messageCallback);

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The holder itself is told first, then each registered listener; null entries are
        // skipped.
        if (holder instanceof AttachListener) {
            ((AttachListener) holder).onHolderAttached(holder);
        }
        List<AttachListener> listeners = this.attachListeners;
        if (listeners != null) {
            Iterator iterator = SafeCollections.iterator(listeners);
            while (iterator.hasNext()) {
                AttachListener listener = (AttachListener) iterator.next();
                if (listener == null) {
                    continue;
                }
                listener.onHolderAttached(holder);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Same order as for attach: the holder first, then the listeners.
        if (holder instanceof AttachListener) {
            ((AttachListener) holder).onHolderDetached(holder);
        }
        List<AttachListener> listeners = this.attachListeners;
        if (listeners != null) {
            Iterator iterator = SafeCollections.iterator(listeners);
            while (iterator.hasNext()) {
                AttachListener listener = (AttachListener) iterator.next();
                if (listener == null) {
                    continue;
                }
                listener.onHolderDetached(holder);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Recycle events follow the same order.
        if (holder instanceof AttachListener) {
            ((AttachListener) holder).onHolderRecycled(holder);
        }
        List<AttachListener> listeners = this.attachListeners;
        if (listeners != null) {
            Iterator iterator = SafeCollections.iterator(listeners);
            while (iterator.hasNext()) {
                AttachListener listener = (AttachListener) iterator.next();
                if (listener == null) {
                    continue;
                }
                listener.onHolderRecycled(holder);
            }
        }
    }

    protected int getFooterCount() {
        // Returns the smaller of the item count and maxFooterItems: 10 items give 4, and 3 items
        // give 3.
        return getItemCount() > maxFooterItems ? maxFooterItems : getItemCount();
    }

    public RecyclerView.ViewHolder createEmptyHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View emptyView = inflater.inflate(R.layout.app_base_holder_empty, parent, false);
        // Full span is set here because onBindViewHolder does nothing for this type.
        setFullSpan(emptyView);
        return new SimpleViewHolder(emptyView);
    }

    public interface BindListener {

        /**
         * Receives the adapter and the position of every bind.
         */
        void onBind(RecyclerView.Adapter adapter, int pos);
    }

    public ChildRecyclerView getChildRecyclerView() {
        return childRecyclerView;
    }

    public interface LoadMoreListener {

        void onLoadMore();

        /**
         * Called just before onLoadMore with loadOffset; it does nothing by default.
         */
        default void onLoadMoreAt(int count) {

        }
    }
}
