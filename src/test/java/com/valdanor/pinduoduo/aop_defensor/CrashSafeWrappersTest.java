package com.valdanor.pinduoduo.aop_defensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashSafeWrappersTest {

    @Test
    public void badInputReturnsDefaultAndIsReported() {
        ShadowLog.clear();

        assertEquals(0, NullUnboxGuard.intValue(null));
        assertEquals("abc", SafeIndexUtils.substring("abc", 4));
        assertEquals("", SafeFormatUtils.format("%d", "not a number"));
        assertEquals(0, SafeFormatUtils.safeParseInt("12a"));
        assertNull(SafeCollections.listGet(Collections.<String>emptyList(), 1));
        assertFalse(SafeCollections.iterator(null).hasNext());
        assertEquals(0, SafeUtils.size(null));

        List<String> reported = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Aop.CrashDefensorHandler")) {
            reported.add(item.msg);
        }
        assertTrue(reported.contains("Integer unboxing throw IllegalArgumentException"));
        assertTrue(reported.contains("String.substring(str,beginIndex) throw IndexOutOfBoundsException"));
        assertTrue(reported.contains("String.format(format,args) throw IllegalArgumentException"));
        assertTrue(reported.contains("Integer.parseInt() throw NumberFormatException"));
        assertTrue(reported.contains("List.get() throw IndexOutOfBoundsException"));
        assertTrue(reported.contains("Collection.iterator() throw NullPointerException"));
        assertTrue(reported.contains("Collection.size() throw NullPointerException"));
        // Two nulls are equal, as the component store compares its update stamps.
        assertTrue(SafeCollections.equal(null, null));
    }
}
