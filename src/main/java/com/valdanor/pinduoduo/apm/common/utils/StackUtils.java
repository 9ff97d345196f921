/*
 * Shortens stack traces held as lists of frame strings. removeRecursion walks the list from its
 * last element, keeps each frame until it has been seen twice, and then uses
 * collectRecursionFrames and matchesRecursionFrame to find a repeating block and replace its
 * further repeats with one summary line. getFrameCount reads the per-frame counts they share.
 * formatStackTrace turns a StackTraceElement array into newline-separated text.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StackUtils {

    /**
     * Collapses repeated recursive frame sequences into a single summary line.
     */
    public static List<String> removeRecursion(List<String> itemList) {
        // The literals 2 and 3 in collectRecursionFrames assume this limit of 2, so changing it
        // means changing them too.
        final int RECURSION_MAX_COUNT = 2;

        List<String> result = new LinkedList<>();

        if (itemList == null || itemList.isEmpty()) {
            return result;
        }

        ApmLogger.debug("Papm.StackUtils", "removeRecursion itemList size: " + SafeCollections.size(itemList));

        Map<String, Integer> recursionMap = new HashMap<>();
        int indexInItemList = SafeCollections.size(itemList) - 1;

        // Example: [a,b,c,b,c,b,c,b,c] keeps c,b,c,b from the end, finds the block [c,b] at index
        // 4, matches it twice, and returns [a, ".... 2 more (2 StackTraceElements)", b, c, b, c].
        while (indexInItemList >= 0) {
            String item = SafeCollections.getItem(itemList, indexInItemList);

            int stackCount = getFrameCount(recursionMap, item, 0);

            if (stackCount < RECURSION_MAX_COUNT) {
                SafeCollections.putValue(recursionMap, item, stackCount + 1);
                SafeCollections.addItem(result, 0, item);
                indexInItemList--;
            } else {
                // The frame is collected from the current index downward, so when it is non-empty
                // the first match below always succeeds and matchCount is at least 1.
                List<String> recursionFrame = collectRecursionFrames(itemList, indexInItemList, recursionMap);

                if (!recursionFrame.isEmpty()) {
                    StringBuilder text = new StringBuilder();
                    text.append("removeRecursion recursionFrame is:").append("\n");
                    Iterator iterator = SafeCollections.iterator(recursionFrame);
                    while (iterator.hasNext()) {
                        text.append((String) iterator.next()).append("\n");
                    }

                    ApmLogger.debug("Papm.StackUtils", text.toString());

                    int matchCount = 0;
                    // Each full match moves the index down by one block, so the repeats are
                    // skipped and not added to the result.
                    while (matchesRecursionFrame(itemList, indexInItemList, recursionFrame)) {
                        ++matchCount;
                        indexInItemList -= SafeCollections.size(recursionFrame);
                    }

                    SafeCollections.addItem(result, 0, SafeFormatUtils.safeFormat(".... %d more (%d StackTraceElements)",
                            matchCount, SafeCollections.size(recursionFrame))); //统计栈多余的栈信息
                }

                // Clearing the counts restarts detection below the collapsed block; when no block
                // was found, the same frame then has count 0 and is kept, so the loop still moves
                // on.
                recursionMap.clear();
            }
        }

        return result;
    }

    private static int getFrameCount(Map<String,Integer> recursionMap, String item, int defValue) {
        return recursionMap.containsKey(item) ?
                NullUnboxGuard.unboxInteger(SafeCollections.getValue(recursionMap, item)) : defValue;
    }

    /**
     * Collects consecutive frames, going down, that have been seen exactly twice, marking each as
     * 3. Reaching a frame already marked 3 means the block has come back to its start, so it is
     * kept; stopping on any other count, or at the list start, discards it.
     */
    private static List<String> collectRecursionFrames(List<String> itemList, int indexInItemList, Map<String, Integer> recursionMap) {
        List<String> recursionFrame = new ArrayList<>();

        while (true) {
            if (indexInItemList < 0) {
                break;
            }

            String newItem = SafeCollections.getItem(itemList, indexInItemList);

            int newCount = getFrameCount(recursionMap, newItem, 0);

            if (newCount == 2) {
                recursionFrame.add(newItem);
                SafeCollections.putValue(recursionMap, newItem, newCount + 1);
                indexInItemList--;
            } else {
                if (newCount != 3) {
                    recursionFrame.clear();
                }
                break;
            }
        }
        return recursionFrame;
    }

    /**
     * True only when stack[i], stack[i-1], ... equal backtrace[0], backtrace[1], ... for the whole
     * backtrace; running past index 0 counts as no match.
     */
    private static boolean matchesRecursionFrame(List<String> stack, int i, List<String> backtrace) {
        int j;

        for (j = 0; j < SafeCollections.size(backtrace); j++) {
            final int k = i - j;

            if (k < 0) {
                break;
            }

            if (!SafeCollections.isEqual(SafeCollections.getItem(stack, k), (Object) SafeCollections.getItem(backtrace, j))) {
                break;
            }
        }

        return j == SafeCollections.size(backtrace);
    }

    /**
     * Null gives ""; each element's toString is followed by a newline, so an empty array also
     * gives "".
     */
    public static String formatStackTrace(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (StackTraceElement element: stackTraceElements) {
            builder.append(element).append('\n');
        }

        return builder.toString();
    }
}
