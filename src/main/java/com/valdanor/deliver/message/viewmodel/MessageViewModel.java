/*
 * Holds a paged list for a message screen and merges newly loaded items into it. addItems
 * optionally clears the list, then filters the incoming batch against the held items through
 * removeExisting, appends what is left, and reports where the new range starts and how long it is.
 * The page fields start at page 1 with 10 items per page and are public for callers to move; the
 * list is created once in the constructor and only changed here. Each method first asks the patch
 * proxy, and a handled call returns at once.
 */
package com.valdanor.deliver.message.viewmodel;

import android.arch.lifecycle.ViewModel;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageViewModel extends ViewModel {
    public static PatchInvoker efixTag;
    //Page Info
    public int emptyImageRes;
    public int pageNum;
    public int pageSize;

    /**
     * Created once and never reassigned; getItems hands out this live list, so outside changes
     * affect later duplicate checks.
     */
    private List<Object> items;

    public MessageViewModel() {
        if (PatchProxy.invoke(this, efixTag, false, 1398).handled) {
            return;
        }
        // resource id
        this.emptyImageRes = 2131231563;

        this.pageNum = 1;
        this.pageSize = 10;
        this.items = new ArrayList();
    }

    public List<Object> getItems() {
        return this.items;
    }

    /**
     * Returns {size before appending, number appended}; e.g. 3 items held, no clear, 2 incoming
     * left after filtering gives {3, 2}. The helpers receive the caller's list itself, not a copy.
     */
    public int[] addItems(List<?> originalItems, boolean clearOriginalItems) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{originalItems, Byte.valueOf(clearOriginalItems ? (byte) 1 : (byte) 0)}, this, efixTag, false, 1407);
        if (patchResult.handled) {
            return (int[]) patchResult.result;
        }
        // Clearing first makes counts[0] the size after the reset, normally 0.
        if (clearOriginalItems) {
            this.items.clear();
        }
        int[] counts = {0, 0};
        counts[0] = SafeCollections.size(this.items);
        CollectionUtils.removeNull(originalItems);
        CollectionUtils.removeDuplicate(originalItems);
        // Must run after the batch's own nulls and repeats are removed, so the count below covers
        // only new items.
        removeExisting(originalItems);
        counts[1] = SafeCollections.size(originalItems);
        this.items.addAll(originalItems);
        return counts;
    }

    /**
     * Drops from the given list every element already held, using equals through contains, and
     * logs each one dropped.
     */
    private void removeExisting(List<?> images) {
        if (PatchProxy.invokeWithArgs(new Object[]{images}, this, efixTag, false, 1410).handled) {
            return;
        }
        Iterator<?> itr = SafeCollections.iterator(images);
        while (itr.hasNext()) {
            Object image = itr.next();
            if (this.items.contains(image)) {
                itr.remove();
                Logger.info("CollectionUtils", "removeDuplicate contains duplicate " + image);
            }
        }
    }
}
