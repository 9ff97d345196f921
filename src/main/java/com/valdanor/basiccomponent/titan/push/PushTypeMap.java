/*
 * Translates between push business types and older action ids: two hand-kept tables map ten
 * business types (14–21, 23, 24) to action ids (1–9, 13) and back, and any value not in a table
 * passes through unchanged. Inbox types and business types share one numbering, so those two
 * conversions return their argument, and the inbox table serves only as a membership test.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class PushTypeMap {
    // new bizType -> old actionId
    private static final HashMap<Integer, Integer> bizType2ActionIdMap = new HashMap<Integer, Integer>() {
        {
            // Each pair here has its reverse in actionId2BizTypeMap; if one table is changed
            // without the other, a round trip through the two conversion methods returns a
            // different value.
            put(14, 1);
            put(15, 2);
            put(16, 3);
            put(17, 4);
            put(18, 5);
            put(19, 6);
            put(20, 7);
            put(21, 8);
            put(23, 9);
            put(24, 13);
        }
    };
    // old actionId -> new bizType
    private static final HashMap<Integer, Integer> actionId2BizTypeMap = new HashMap<Integer, Integer>() {
        {
            put(1, 14);
            put(2, 15);
            put(3, 16);
            put(4, 17);
            put(5, 18);
            put(6, 19);
            put(7, 20);
            put(8, 21);
            put(9, 23);
            put(13, 24);
        }
    };

    /**
     * Unmapped values come back as given: bizType 24 yields action id 13, while bizType 30 yields
     * 30. The inputs 1–9 and 13 are also returned as is, so a caller cannot tell a converted
     * result from a value already in the old range.
     */
    public static int bizType2ActionId(int bizType) {
        if (bizType2ActionIdMap.containsKey(bizType)) {
            Integer actionId = SafeCollections.get(bizType2ActionIdMap, Integer.valueOf(bizType));
            if (actionId != null) {
                bizType = NullUnboxGuard.unboxInteger(actionId);
            }
        }
        return bizType;
    }

    /**
     * Same pass-through rule in reverse: action id 13 yields 24, while 10, 11 or 12 have no entry
     * and come back unchanged.
     */
    public static int actionId2BizType(int actionId) {
        if (actionId2BizTypeMap.containsKey(actionId)) {
            Integer bizType = SafeCollections.get(actionId2BizTypeMap, Integer.valueOf(actionId));
            if (bizType != null) {
                actionId = NullUnboxGuard.unboxInteger(bizType);
            }
        }
        return actionId;
    }

    public static boolean isOldActionId(int actionId) {
        return actionId2BizTypeMap.containsKey(actionId);
    }

    /**
     * 1-> 1
     * 2-> 2
     * 3-> 3
     * 4-> 4
     * 5-> 5
     * 6-> 6
     * 7-> 7
     * 8-> 8
     * 9-> 9
     * 10-> 10
     * 11-> 11
     * 12-> 12
     * 13-> 13
     * 41-> 41
     * 1001-> 1001
     */
    private static final HashMap<Integer, Integer> inboxTypeMap = new HashMap<Integer, Integer>() {
        {
            // Read only by isOldInboxType; its values are never used, only its keys.
            put(1, 1);
            put(2, 2);
            put(3, 3);
            put(4, 4);
            put(5, 5);
            put(6, 6);
            put(7, 7);
            put(8, 8);
            put(9, 9);
            put(10, 10);
            put(11, 11);
            put(12, 12);
            put(13, 13);
            put(41, 41);
            put(1001, 1001);
        }
    };

    /**
     * No conversion is applied in either direction; both methods return their argument.
     */
    public static int bizType2InboxType(int bizType) {
        return bizType;
    }

    public static int inboxType2BizType(int inboxType) {
        return inboxType;
    }

    public static boolean isOldInboxType(int inboxType){
        return inboxTypeMap.containsKey(inboxType);
    }
}
