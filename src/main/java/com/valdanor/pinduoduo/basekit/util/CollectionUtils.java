/*
 * In-place helpers that remove elements from collections: entries of one collection that appear in
 * another, repeated entries of a list, and null entries. Each helper logs when it removes
 * something.
 */
package com.valdanor.pinduoduo.basekit.util;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class CollectionUtils {
    private static final String TAG = "CollectionUtils";

    /**
     * Removes from desc every element that src contains, using the iterator, so desc must support
     * removal. For example, src [1,2] and desc [2,3,2] leave desc as [3]. A null argument does
     * nothing.
     */
    public static <E> void removeDuplicate(Collection<E> src, Collection<E> desc) {
        if (src == null || desc == null) {
            return;
        }
        Iterator<E> iterator = desc.iterator();
        while (iterator.hasNext()) {
            E e = iterator.next();
            if (src.contains(e)) {
                iterator.remove();
                Logger2.info(TAG, "removeDuplicate contains duplicate " + e);
            }
        }
    }


    public static <E> List<E> removeDuplicate(List<E> list) {
        if (list == null) {
            return null;
        }

        int before = SafeCollections.size(list);
        // The LinkedHashSet keeps the first occurrence of each element in order, so [a,b,a,c]
        // becomes [a,b,c]. The list is then cleared and refilled, so it must be mutable, and the
        // same instance is returned.
        LinkedHashSet<E> linkedHashSet = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(linkedHashSet);


        if (before != SafeCollections.size(list)) {
            Logger2.info(TAG, "removeDuplicate contains duplicate");
        }

        return list;
    }



    public static <E> void removeNull(Collection<E> src) {
        if (src == null || src.size() == 0) {
            return;
        }
        Iterator<E> iterator = src .iterator();
        while (iterator.hasNext()) {
            E e = iterator.next();
            if (e == null) {
                iterator.remove();
                Logger2.info(TAG, "removeDuplicate contains null");
            }
        }
    }
}
