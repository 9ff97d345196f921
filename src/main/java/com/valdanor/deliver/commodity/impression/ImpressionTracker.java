/*
 * Reports each RecyclerView adapter position the first time it is seen on screen. Scroll callbacks
 * and startTracking post delayed messages to a handler. When a message fires, getVisiblePositions
 * picks a collector by layout manager type, and trackVisibleImpressions passes each position not
 * yet in impressedPositions to the listener. Edge rows or items are checked one by one through
 * visibilityChecker, while items strictly between them are taken as visible. impressedPositions is
 * the only record of what was reported, and only startTracking(true) clears it.
 */
package com.valdanor.deliver.commodity.impression;

import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.widget.SpanGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RecyclerView 曝光追踪器
 */
public class ImpressionTracker {

    /**
     * Called from the handler callback, never directly from the scroll listener.
     */
    private ImpressionListener listener;
    private RecyclerView recyclerView;
    /**
     * Used as a set, since only key presence is read, so a position is reported once until
     * startTracking(true) clears it.
     */
    private Map<Integer, Boolean> impressedPositions = new HashMap<>();
    private PddHandler handler;
    private VisibilityChecker visibilityChecker = new VisibilityChecker();

    // 防抖优化
    private long lastScrollTime = 0;

    /**
     * Both callbacks only schedule a refresh, so the visibility scan itself always runs later from
     * the handler.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (!isTrackingEnabled()) return;
            scheduleRefresh();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx == 0 && dy == 0) return;
            if (!isTrackingEnabled()) return;

            // Time is measured from the previous scroll event, not from the last refresh. With
            // events 16 ms apart, no refresh is scheduled until scrolling pauses for 100 ms or the
            // scroll state changes. The first event after construction sees prev = 0, so it
            // schedules a refresh.
            long prev = lastScrollTime;
            lastScrollTime = SystemClock.uptimeMillis();

            long delta = (lastScrollTime - prev);
            if (delta >= 100L) {
                scheduleRefresh();
            }
        }
    };

    /**
     * handlerCallback is a field initializer, so it is already set when the constructor body
     * passes it to newMainHandler.
     */
    public ImpressionTracker(RecyclerView recyclerView, ImpressionListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
        recyclerView.addOnScrollListener(scrollListener);

        handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, handlerCallback);
    }

    /**
     * What 0 comes from startTracking and what 1 from scheduleRefresh. Both end in the same scan,
     * so separate codes only keep their debouncing independent.
     */
    private PddHandler.HandleCallback handlerCallback = new PddHandler.HandleCallback() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handleStartTracking();
                    break;
                case 1:
                    handleTrackableChange();
                    break;
            }
        }
    };

    public void startTracking(boolean resetImpressedPositions) {
        if (resetImpressedPositions) {
            impressedPositions.clear();
        }
        // Dropping the pending message before re-posting collapses repeated calls into one run,
        // 100 ms after the last call.
        if (handler.hasMessages(0)) handler.removeMessages(0);
        handler.sendEmptyMessageDelayed("ImpressionTracker#startTracking", 0, 100L);
    }

    public void scheduleRefresh() {
        // For example, calls at 0 ms and 60 ms leave a single scan at 160 ms.
        if (handler.hasMessages(1)) handler.removeMessages(1);
        handler.sendEmptyMessageDelayed("ImpressionTracker#onTrackableChange", 1, 100L);
    }

    private void handleStartTracking() {
        trackVisibleImpressions();
    }

    private void handleTrackableChange() {
        trackVisibleImpressions();
    }

    /** 追踪可见曝光 */
    private void trackVisibleImpressions() {
        List<Integer> visiblePositions = getVisiblePositions();
        // Null comes from an unrecognised layout manager or from a layout with no visible
        // positions.
        if (visiblePositions == null || SafeCollections.a(visiblePositions) == 0) {
            return;
        }
        Iterator iterator = SafeCollections.b(visiblePositions);
        while (iterator.hasNext()) {
            int p = NullUnboxGuard.unboxInteger((Integer) iterator.next());
            // Checking the map first also absorbs duplicates in the list, such as a lone linear
            // item added twice.
            if (!impressedPositions.containsKey(p)) {
                SafeCollections.a(impressedPositions, p, true);
                listener.onImpression(p);
            }
        }
    }

    /** 获取可见 position 集合 */
    public List<Integer> getVisiblePositions() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids using it reach this branch and
        // take the grid path inside collectLinearPositions.
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            return collectLinearPositions(llm);
        } else if (lm instanceof SpanGridLayoutManager) {
            SpanGridLayoutManager glm = (SpanGridLayoutManager) lm;
            return collectGridPositions(glm);
        } else if (lm instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) lm;
            return collectStaggeredPositions(sglm);
        }
        return null;
    }

    // ---------------- helpers ----------------

    public List<Integer> collectLinearPositions(LinearLayoutManager llm) {
        int firstVisible = llm.findFirstVisibleItemPosition();
        int lastVisible = llm.findLastVisibleItemPosition();
        // NO_POSITION appears, for example, when the adapter is empty, and it yields null so
        // nothing is reported.
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) return null;

        List<Integer> positions = new ArrayList<>();

        // GridLayoutManager 只检测首行和末行的可见性，中间行全部视为可见
        if (llm instanceof GridLayoutManager) {
            Set<Integer> visible = new HashSet<>();
            GridLayoutManager grid = (GridLayoutManager) llm;
            // For first = 4, last = 15 and span = 3, items 4 to 6 and 13 to 15 are checked, and
            // items 7 to 12 are added without a check.
            int span = grid.getSpanCount();
            for (int i = firstVisible; i < firstVisible + span; i++) {
                // The bound check matters when fewer than span items are visible. With first = 2,
                // last = 3 and span = 3, this loop would otherwise add 4.
                if (isItemVisible(recyclerView, llm, i) && i <= lastVisible) visible.add(i);
            }
            // Runs zero times when the first and last rows touch or overlap.
            for (int i = firstVisible + span; i < lastVisible - span + 1; i++) {
                visible.add(i);
            }
            for (int i = lastVisible - span + 1; i <= lastVisible; i++) {
                // The lower bound stops this loop from adding positions before firstVisible when
                // the rows overlap, and the set removes items counted by both edge loops.
                if (isItemVisible(recyclerView, llm, i) && i >= firstVisible) visible.add(i);
            }
            // HashSet gives no ordering, so callers cannot rely on ascending positions.
            positions.addAll(visible);
            return positions;
        }

        // 普通线性布局
        if (isItemVisible(recyclerView, llm, firstVisible)) positions.add(firstVisible);
        // When first equals last, the same position can be added twice here and again below.
        for (int i = firstVisible + 1; i < lastVisible; i++) {
            positions.add(i);
        }
        if (isItemVisible(recyclerView, llm, lastVisible)) positions.add(lastVisible);
        return positions;
    }

    public List<Integer> collectStaggeredPositions(StaggeredGridLayoutManager sglm) {
        int[] range = getVisibleRange(sglm);
        int startPosition = SafeCollections.a(range, 0);
        int endPosition = SafeCollections.a(range, 1);
        // The sentinels survive only when every span reported NO_POSITION.
        if (startPosition == Integer.MAX_VALUE || endPosition == Integer.MIN_VALUE) return null;

        List<Integer> positions = new ArrayList<>();
        // Staggered spans do not align into rows, so every position in the range gets its own
        // check.
        for (int i = startPosition; i <= endPosition; i++) {
            if (isItemVisible(recyclerView, sglm, i)) positions.add(i);
        }
        return positions;
    }

    // 用于 StaggeredGridLayoutManager 的可见性检测
    public boolean isItemVisible(RecyclerView recyclerView, StaggeredGridLayoutManager layoutManager, int position) {
        return visibilityChecker.isItemVisible(recyclerView, layoutManager, position);
    }

    public boolean isItemVisible(RecyclerView recyclerView, LinearLayoutManager layoutManager, int position) {
        return visibilityChecker.isItemVisible(recyclerView, layoutManager, position);
    }

    public boolean isItemVisible(RecyclerView recyclerView, SpanGridLayoutManager layoutManager, int position) {
        return visibilityChecker.isItemVisible(recyclerView, layoutManager, position);
    }

    // 网格布局：只检测首行和末行的可见性，中间行全部视为可见
    public List<Integer> collectGridPositions(SpanGridLayoutManager layoutManager) {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) return null;

        int span = layoutManager.getSpanCount();
        Set<Integer> visible = new HashSet<>();
        // Same row scheme as the GridLayoutManager branch, with the same bound checks for short
        // ranges.
        for (int i = firstVisible; i < firstVisible + span; i++) {
            if (isItemVisible(recyclerView, layoutManager, i) && i <= lastVisible) visible.add(i);
        }
        for (int i = firstVisible + span; i < lastVisible - span + 1; i++) {
            visible.add(i);
        }
        for (int i = lastVisible - span + 1; i <= lastVisible; i++) {
            if (isItemVisible(recyclerView, layoutManager, i) && i >= firstVisible) visible.add(i);
        }
        // The order follows the HashSet, as in the linear grid path.
        return new ArrayList<>(visible);
    }

    // ---------------- static utils ----------------

    /** 返回各列中最小的首个可见 position 和最大的末个可见 position */
    public static int[] getVisibleRange(StaggeredGridLayoutManager manager) {
        // Each array holds one entry per span.
        int[] firstPositions = manager.findFirstVisibleItemPositions(null);
        int[] lastPositions = manager.findLastVisibleItemPositions(null);

        int startPosition = Integer.MAX_VALUE;
        int endPosition = Integer.MIN_VALUE;

        // For firsts [3, NO_POSITION] and lasts [7, 8], the result is [3, 8].
        for (int i = 0; i < firstPositions.length; i++) {
            int p = SafeCollections.a(firstPositions, i);
            if (p != RecyclerView.NO_POSITION && p < startPosition) startPosition = p;
        }
        for (int i = 0; i < lastPositions.length; i++) {
            int p = SafeCollections.a(lastPositions, i);
            if (p != RecyclerView.NO_POSITION && p > endPosition) endPosition = p;
        }
        return new int[]{startPosition, endPosition};
    }

    /**
     * Always true here. It is public and overridable, and only the scroll listener consults it, so
     * startTracking still scans when it returns false.
     */
    public boolean isTrackingEnabled() {
        return true;
    }
}
