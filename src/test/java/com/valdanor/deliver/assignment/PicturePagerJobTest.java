package com.valdanor.deliver.assignment;

import static com.valdanor.deliver.assignment.TaskListJobTest.cardOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.ui.PicturePagerActivity;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import apiserver.ApiServer;

/**
 * The picture pager (route image_browser) as a task card opens it: the link after the sender's
 * profile asks the server for the sender's photos, and the pager shows them page by page, loaded
 * from the image host (the stand-in serves task 9001's two photos, grey and blue).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePagerJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void senderPhotosOpenInThePicturePager() throws Exception {
        ApiServer api = Courier.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = TaskListJobTest.openTaskTab(main, "张女士");
        TextView profile = cardOf(list, "张女士").findViewById(R.id.tv_sender_profile);
        assertTrue(profile.isShown());
        Spanned text = (Spanned) profile.getText();
        assertEquals("老客户 查看照片", text.toString());
        // A tap on the link at the end of the profile line.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(profile);

        Intent browse = ShownViews.started(main, PicturePagerActivity.class);
        ArrayList<String> urls = browse.getStringArrayListExtra("image_urls");
        synchronized (api.state()) {
            assertEquals(TaskCardJobTest.task(api, 9001).get("sender_photo_list").toString(),
                    new com.google.gson.Gson().toJson(urls));
        }

        PicturePagerActivity pager = Robolectric.buildActivity(PicturePagerActivity.class, browse).setup().get();
        TextView counter = pager.findViewById(R.id.page_counter);
        ViewPager pages = pager.findViewById(R.id.origin_image_pager);
        assertEquals("1/2", counter.getText().toString());
        assertEquals(2, pages.getAdapter().getCount());
        ShownViews.waitFor(() -> color(pages, 0) != 0);
        assertEquals(Color.parseColor("#C8C8C8"), color(pages, 0));

        // A tap on the second thumbnail turns the pager to the second photo.
        RecyclerView thumbnails = pager.findViewById(R.id.thumbnail_list);
        ShownViews.layout(thumbnails);
        ShownViews.tap(thumbnails.getChildAt(1));
        assertEquals(1, pages.getCurrentItem());
        assertEquals("2/2", counter.getText().toString());
        ShownViews.waitFor(() -> color(pages, 1) != 0);
        assertEquals(Color.parseColor("#5B8FF9"), color(pages, 1));
    }

    /** The colour in the middle of the picture the page at this position shows; 0 while none. */
    private static int color(ViewPager pages, int position) {
        // Pages are added in position order and never removed (PicturePagerAdapter).
        ImageView picture = pages.getChildAt(position).findViewById(R.id.picture_view);
        Drawable drawable = picture.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
