package com.valdanor.deliver.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.ui.UnpackCheckActivity;
import com.valdanor.deliver.web.JsBridge;
import com.valdanor.deliver.web.WebActivity;
import com.valdanor.foundation.basekit.camera.CustomCameraActivity;
import com.valdanor.pinduoduo.permission.scene_manager.ScenePermissionRequestActivity;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import apiserver.ApiServer;

/**
 * The unpack check (route unpack_check), as the task's web page opens it through the navigateTo
 * bridge call, which hands the page's request over as the "params" extra: the goods photos taken
 * with the app's camera are uploaded to the stand-in's upload host, then sent with the task to
 * /task/inspect/goods. The camera itself is hardware: the test hands back the photo it took, as
 * CustomCameraActivity returns its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnpackCheckJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void pageWithoutParamsOpensWithTheDefaults() throws Exception {
        Courier.signIn();
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://take-api.deliver.example/task/detail?task_id=9001");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        android.webkit.WebView kernel = ((garnolix.webkit.WebView) web.findViewById(R.id.station_base_web_view))
                .getWebViewWrapperProvider().getWebView();
        JsBridge bridge = (JsBridge) shadowOf(kernel).getJavascriptInterface("deliver");
        bridge.invoke("navigateTo", "{\"identifier\":3,\"request\":{\"url\":\"unpack_check?task_id=9001\"}}");
        Intent opened = ShownViews.started(web, UnpackCheckActivity.class);
        UnpackCheckActivity unpack = Robolectric.buildActivity(UnpackCheckActivity.class, opened).setup().get();

        // No warning asked for: no banner and no reminder; submit waits for a photo.
        assertTrue(!unpack.findViewById(R.id.unpack_remind_text).isShown());
        assertTrue(unpack.getSupportFragmentManager().findFragmentByTag("CommonAlertDialog") == null);
        assertTrue(!unpack.findViewById(R.id.unpack_submit).isEnabled());
    }

    @Test
    public void photoIsUploadedAndSentWithTheTask() throws Exception {
        ApiServer api = Courier.signIn();
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://take-api.deliver.example/task/detail?task_id=9001");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        android.webkit.WebView kernel = ((garnolix.webkit.WebView) web.findViewById(R.id.station_base_web_view))
                .getWebViewWrapperProvider().getWebView();
        JsBridge bridge = (JsBridge) shadowOf(kernel).getJavascriptInterface("deliver");
        bridge.invoke("navigateTo", "{\"identifier\":3,\"request\":{\"url\":\"unpack_check?task_id=9001\","
                + "\"params\":{\"limitCount\":1,\"isInspectWarn\":1,\"imgUrls\":[]}}}");
        Intent opened = ShownViews.started(web, UnpackCheckActivity.class);
        UnpackCheckActivity unpack = Robolectric.buildActivity(UnpackCheckActivity.class, opened).setup().get();

        assertEquals("最多6张", ((TextView) unpack.findViewById(R.id.unpack_intro_text)).getText().toString());
        // The page asked for the inspection warning: a banner, and a reminder to close first.
        assertTrue(unpack.findViewById(R.id.unpack_remind_text).isShown());
        assertTrue(((TextView) unpack.findViewById(R.id.unpack_remind_text)).getText().toString().contains("原厂包装"));
        DialogFragment remind = (DialogFragment) unpack.getSupportFragmentManager().findFragmentByTag("CommonAlertDialog");
        TextView understood = remind.getDialog().findViewById(R.id.right_button);
        assertEquals("我知道了", understood.getText().toString());
        ShownViews.tap(understood);
        assertTrue(remind.getDialog() == null || !remind.getDialog().isShowing());
        TextView submit = unpack.findViewById(R.id.unpack_submit);
        assertTrue(!submit.isEnabled());

        // The add cell: the app's scene permission screen asks the system for storage, then the
        // camera; the courier allows each, and the photo source picker opens.
        RecyclerView grid = unpack.findViewById(R.id.unpack_photo_list);
        ShownViews.layout(grid);
        ShownViews.tap(grid.getChildAt(0).findViewById(R.id.v_add));
        for (Intent ask = shadowOf(unpack).getNextStartedActivity(); ask != null; ask = shadowOf(unpack).getNextStartedActivity()) {
            if (ask.getComponent() == null) {
                continue; // the platform's own request the scene screen makes, answered below
            }
            assertEquals(ScenePermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
            ScenePermissionRequestActivity host = Robolectric.buildActivity(ScenePermissionRequestActivity.class, ask).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DialogFragment picker = (DialogFragment) unpack.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog");
        // Its camera row: the app's own camera.
        Thread.sleep(600);
        ShownViews.tap(picker.getDialog().findViewById(R.id.album_view));
        Intent camera = ShownViews.started(unpack, CustomCameraActivity.class);
        assertEquals(6, camera.getIntExtra("limit_cnt", 0));

        File photo = new File(unpack.getFilesDir(), "goods.jpg");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", photo);
        ArrayList<String> taken = new ArrayList<>();
        taken.add(photo.getPath());
        shadowOf(unpack).receiveResult(camera, Activity.RESULT_OK, new Intent().putStringArrayListExtra("photo_list", taken));
        ShownViews.waitFor(submit::isEnabled);

        ShownViews.tap(submit);
        ShownViews.waitFor(unpack::isFinishing);
        synchronized (api.state()) {
            String sent = TaskCardJobTest.task(api, 9001).getAsJsonArray("goods_photo_list").get(0).getAsString();
            assertTrue(sent, sent.startsWith("https://img.mediahub.example/upload/deliver-inspect-photo/"));
            assertTrue(api.state().file(java.net.URI.create(sent).getPath()) != null);
        }
    }
}
