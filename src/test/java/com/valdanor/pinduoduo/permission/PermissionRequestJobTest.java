package com.valdanor.pinduoduo.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valdanor.pinduoduo.permission.request.PermissionRequestActivityV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen asks for the camera: the request goes through the transparent host activity, which asks
 * the system and hands the answer back to the caller's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestJobTest {

    private final List<String> results = new ArrayList<>();
    private final PermissionManager.CallBack callBack = new PermissionManager.CallBack() {
        @Override
        public void onSuccessCallBack() {
            results.add("granted");
        }

        @Override
        public void onFailedCallBack() {
            results.add("denied");
        }
    };

    private PermissionRequestActivityV2 startHost() {
        return startHost(5, false);
    }

    private PermissionRequestActivityV2 startHost(int requestCode, boolean showDialog) {
        PermissionManager.requestPermissions(callBack, requestCode, showDialog, Manifest.permission.CAMERA);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionRequestActivityV2.class.getName(), started.getComponent().getClassName());
        ActivityController<PermissionRequestActivityV2> host =
                Robolectric.buildActivity(PermissionRequestActivityV2.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return host.get();
    }

    @Test
    public void grantedAnswerReachesTheCaller() {
        PermissionRequestActivityV2 host = startHost();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);

        int code = shadowOf(host).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[granted]", results.toString());
    }

    @Test
    public void deniedAnswerReachesTheCaller() {
        PermissionRequestActivityV2 host = startHost();
        int code = shadowOf(host).getLastRequestedPermission().requestCode;
        host.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[denied]", results.toString());
    }

    @Test
    public void interruptedRequestReachesTheCallerAsDenied() {
        // The system hands back empty arrays when the request was interrupted.
        PermissionRequestActivityV2 host = startHost(3, true);
        int code = shadowOf(host).getLastRequestedPermission().requestCode;
        host.onRequestPermissionsResult(code, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[denied]", results.toString());
    }
}
