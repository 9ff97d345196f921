package com.valdanor.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The phone's camera app for a job that takes a photo: installed (it answers the capture intent)
 * with storage and camera allowed to the app, and a shot written where the app's capture intent
 * asks (EXTRA_OUTPUT) before the result goes back to the screen that asked.
 */
public final class CameraApp {

    private CameraApp() {
    }

    /** The courier allowed storage and camera on an earlier run; a camera app is on the phone. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).addCategory(Intent.CATEGORY_DEFAULT), camera);
    }

    /** Answers the screen's capture intent: a 640×480 JPEG at its output, then RESULT_OK. */
    public static void shoot(Activity screen) throws IOException {
        ShownViews.idle();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no capture intent", capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(200, 120, 40));
        // The file behind the address, by the app's file provider's own mapping.
        Object paths = ReflectionHelpers.callStaticMethod(FileProvider.class, "getPathStrategy",
                ReflectionHelpers.ClassParameter.from(Context.class, screen),
                ReflectionHelpers.ClassParameter.from(String.class, output.getAuthority()));
        File file = ReflectionHelpers.callInstanceMethod(paths, "getFileForUri",
                ReflectionHelpers.ClassParameter.from(Uri.class, output));
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        ShownViews.idle();
    }
}
