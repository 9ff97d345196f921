package com.android.efix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdanor.deliver.printer.printer.AsyncCallbackTask;
import com.valdanor.deliver.station.ScanSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Instrumented classes of the app call PatchProxy at the top of their methods, under several names.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchProxyNoPatchTest {

    @After
    public void tearDown() {
        PatchProxy.setMode(0);
        ScanSession.patchInfo = null;
    }

    @Test
    public void withoutPatchEveryMethodRunsItsOwnCode() {
        // A dispatcher in the field is not used while no patch is loaded.
        ScanSession.patchInfo = new PatchInvoker() {
            @Override
            public boolean canInvoke(String methodSig, Object[] args) {
                return true;
            }

            @Override
            public Object invoke(String methodSig, Object[] args) {
                return "patched " + methodSig;
            }
        };
        assertEquals("", new ScanSession().soName);
        PatchResult result = PatchProxy.proxyWithoutArgs(null, ScanSession.patchInfo, true, 2378);
        assertFalse(result.handled || result.isSupported || result.intercepted || result.accepted
                || result.isConsumed || result.a);
        assertNull(result.result);
        final boolean[] ran = {false};
        new AsyncCallbackTask(() -> ran[0] = true).runCallback();
        assertTrue(ran[0]);

        // Once a patch is loaded the same call is handled and the constructor body is skipped.
        PatchProxy.setMode(2);
        assertNull(new ScanSession().soName);
        result = PatchProxy.handleWithParam(new Object[]{1}, this, ScanSession.patchInfo, false, 7);
        assertTrue(result.intercepted && result.a);
        assertEquals("patched ::false:7", result.b);
    }
}
