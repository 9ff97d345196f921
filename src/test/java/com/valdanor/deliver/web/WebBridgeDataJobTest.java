package com.valdanor.deliver.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;

import com.valdanor.deliver.service.location.LocationPermissionHelper;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.feedback.AudioPlayerManager;
import com.valdanor.foundation.basekit.toast.ToastView;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import apiserver.ApiServer;

/**
 * The web page's bridge modules that read or hand over data: the courier's account and position,
 * the clipboard, events between pages, the price-check sound, photos from the gallery, saving an
 * image and recording a video. The courier allowed storage, camera and location earlier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class WebBridgeDataJobTest {
    private static final String HOME = "https://take-api.deliver.example/station/home";

    private Activity from;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E63FD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void getUserInfoAnswersTheSignedInCourier() throws Exception {
        Courier.signIn();
        try {
            WebPage page = WebPage.open(from, HOME);
            // What the login screen stores from the user info after a login.
            AppContext.getInstance().getAccountManager().setEmployeeInfo("林小递", Courier.MOBILE);

            JSONObject data = page.call("getUserInfo", 1, "{}").getJSONObject("data");
            assertEquals(AppContext.getInstance().getAccountManager().getUid(), data.getString("uid"));
            assertFalse(data.getString("uid").isEmpty());
            assertEquals("林小递", data.getString("username"));
            assertEquals(Courier.MOBILE, data.getString("mobile"));
        } finally {
            ApiServer.stop();
        }
    }

    @Test
    public void getLocationAnswersTheLastFix() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The task tab starts the location service as it opens.
        LocationPermissionHelper.startLocationWithPermission();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2361);
        fix.setLongitude(121.4712);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);

        WebPage page = WebPage.open(from, HOME);
        JSONObject data = page.call("getLocation", 1, "{}").getJSONObject("data");
        assertEquals(31.2361, data.getDouble("dimension"), 1e-9);
        assertEquals(121.4712, data.getDouble("longitude"), 1e-9);
    }

    @Test
    public void setClipboardDataCopiesTheText() throws Exception {
        WebPage page = WebPage.open(from, HOME);
        assertTrue(page.call("setClipboardData", 1, "{\"data\":\"YT8800001001\"}").getBoolean("success"));

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("YT8800001001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void postEventReachesTheOtherOpenPages() throws Exception {
        WebPage list = WebPage.open(from, HOME);
        WebPage detail = WebPage.open(from, "https://take-api.deliver.example/station/detail");
        detail.invoke("postEvent", 1, "{\"type\":\"order_changed\",\"orderId\":\"SO7002\"}");

        ShownViews.waitFor(() -> list.evaluated("onXNativeEvent", "name", "emitPostEvent") != null);
        JSONObject event = list.evaluated("onXNativeEvent", "name", "emitPostEvent").getJSONObject("response");
        assertTrue(event.getBoolean("success"));
        assertEquals("SO7002", event.getJSONObject("data").getString("orderId"));
    }

    @Test
    public void audioPlayPlaysThePriceCheckSound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        WebPage page = WebPage.open(from, HOME);
        page.invoke("audioPlay", 1, "{\"audioId\":1001}");

        MediaPlayer player = ReflectionHelpers.getField(AudioPlayerManager.getInstance(), "mPlayer");
        assertTrue(player.isPlaying());
    }

    @Test
    public void getPhotoAnswersThePickedPictureAsDataUrl() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg(64, 48));
        }
        WebPage page = WebPage.open(from, HOME);
        page.invoke("getPhoto", 1, "{\"source\":\"0\",\"max_images_count\":\"1\"}");

        Intent gallery = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(page.activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        JSONObject reply = page.reply("getPhoto", 1);
        assertTrue(reply.getBoolean("success"));
        String image = reply.getJSONObject("data").getString("image_data");
        assertTrue(image, image.startsWith("data:image/jpg;base64,"));
        assertTrue(Base64.decode(image.substring("data:image/jpg;base64,".length()), Base64.DEFAULT).length > 0);
    }

    @Test
    public void saveImageWritesThePictureAndHasItScanned() throws Exception {
        byte[] jpeg = jpeg(32, 32);
        WebPage page = WebPage.open(from, HOME);
        JSONObject reply = page.call("saveImage", 1,
                "{\"data\":\"data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP) + "\"}");

        assertTrue(reply.getBoolean("success"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(scan.getData().getPath()).toPath()));
        // The toast shows in the page's own window.
        ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        ShownViews.waitFor(() -> decor.getChildAt(decor.getChildCount() - 1) instanceof ToastView);
        assertEquals("保存成功", ((ToastView) decor.getChildAt(decor.getChildCount() - 1)).getToastMsg());
    }

    @Test
    public void videoRecordingOpensTheCameraAndAnswersWhenItIsClosed() throws Exception {
        WebPage page = WebPage.open(from, HOME);
        page.invoke("videoRecording", 1, "{\"sign\":\"rz-1\",\"quality\":1}");

        Intent capture = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(1, capture.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        // No camera app records here: it is closed without a video.
        shadowOf(page.activity).receiveResult(capture, Activity.RESULT_CANCELED, null);

        JSONObject data = page.reply("videoRecording", 1).getJSONObject("data");
        assertEquals(3, data.getInt("errorType"));
        assertEquals("", data.getString("downloadUrl"));
    }
}
