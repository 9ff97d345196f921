package com.valdanor.deliver.personal.activity;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.type;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.entity.PhotoInfo;
import com.valdanor.foundation.uikit.dialog.ChoosePhotoDialog;
import com.valdanor.testing.CameraApp;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Reply;

/**
 * Feedback (route feedback) against the API stand-in: a photo taken with the phone's camera app
 * (CameraApp) is uploaded through the upload flow (bucket, signature, image upload), and the
 * suggestion the courier submits carries its URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class FeedbackJobTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        CameraApp.install();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void photoIsUploadedAndTheSuggestionCarriesItsUrl() throws Exception {
        FeedbackActivity feedback = (FeedbackActivity) ShownViews.openRoute("feedback");
        type(feedback.findViewById(R.id.et_suggestion), "扫码后页面偶尔卡住");

        RecyclerView photos = feedback.findViewById(R.id.photo_list);
        ShownViews.layout(photos);
        tap(photos.getChildAt(0).findViewById(R.id.view_upload));
        ChoosePhotoDialog choose = ShownViews.dialog(feedback, ChoosePhotoDialog.class);
        TextView takePhoto = choose.getView().findViewById(R.id.album_view);
        assertEquals("拍照", takePhoto.getText().toString());
        tap(takePhoto);

        CameraApp.shoot(feedback);
        assertEquals("1/3", ((TextView) feedback.findViewById(R.id.tv_photo_count)).getText().toString());

        List<PhotoInfo> picked = ReflectionHelpers.getField(feedback, "photos");
        waitFor(() -> picked.get(0).getRemoteUrl() != null);
        String url = picked.get(0).getRemoteUrl();
        assertTrue(url, url.startsWith("https://img.mediahub.example/upload/deliver-suggestion/"));

        tap(feedback.findViewById(R.id.tv_submit));
        waitFor(feedback::isFinishing);
        waitFor(() -> "提交成功".equals(ShownViews.systemToast()));
        synchronized (api.state()) {
            JsonObject suggestion = api.state().array("suggestions").get(0).getAsJsonObject();
            assertEquals("扫码后页面偶尔卡住", suggestion.get("content").getAsString());
            assertEquals(url, suggestion.getAsJsonArray("image_urls").get(0).getAsString());
            assertEquals(10, suggestion.get("suggestion_type").getAsInt());
        }
    }

    @Test
    public void aPhotoWhoseUploadFailsLeavesTheList() throws Exception {
        api.post("/v4/store_image", r -> {
            throw Reply.fail(Reply.BAD_INPUT, "不是图片");
        });
        // The file provider keeps the paths of the app run before this one (another data dir).
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        FeedbackActivity feedback = (FeedbackActivity) ShownViews.openRoute("feedback");
        RecyclerView photos = feedback.findViewById(R.id.photo_list);
        ShownViews.layout(photos);
        tap(photos.getChildAt(0).findViewById(R.id.view_upload));
        tap(ShownViews.dialog(feedback, ChoosePhotoDialog.class).getView().findViewById(R.id.album_view));
        CameraApp.shoot(feedback);

        TextView count = feedback.findViewById(R.id.tv_photo_count);
        waitFor(() -> "0/3".equals(count.getText().toString()));
        assertEquals("上传失败", ShownViews.activityToast(feedback));
    }
}
