package com.valdanor.mobile.pddjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 8: the A/B store's compact JSON ("k", "v", "t") is read through the registered parser,
 * one value per array element; empty input gives no value.
 */
@RunWith(RobolectricTestRunner.class)
public class PddJsonTest {

    @Test
    public void registeredParserReadsCompactKeys() {
        ABItem item = PddJson.fromJson("{\"k\":\"ab_x\",\"v\":true,\"t\":2,\"extra\":[1]}", ABItem.class);
        assertEquals("ab_x", item.key);
        assertTrue(item.value);
        assertEquals(2, item.type);

        List<ABItem> items = PddJson.fromJsonList("[{\"k\":\"a\",\"v\":true},{\"k\":\"b\",\"v\":false}]", ABItem.class);
        assertEquals(2, items.size());
        assertEquals("b", items.get(1).key);
        assertFalse(items.get(1).value);

        assertNull(PddJson.fromJson("", ABItem.class));
        assertTrue(PddJson.fromJsonList(null, ABItem.class).isEmpty());
    }
}
