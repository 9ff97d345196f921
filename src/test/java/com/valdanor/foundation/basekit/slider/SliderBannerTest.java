package com.valdanor.foundation.basekit.slider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.DeliverTestServer;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.testing.ShownViews;
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.QuickCallInitTask;

import com.valdanor.foundation.basekit.utils.AuthUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home banner: it starts on the first banner of a middle lap, advances by itself every four
 * seconds, and a tap on a route banner opens that route. A pop-up banner asks the server for its
 * dialog; a refused confirm shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderBannerTest {

    private static BannerInfo routeBanner(String link) {
        BannerInfo banner = new BannerInfo();
        banner.img_url = "";
        banner.action_type = 10;
        banner.action_link = link;
        banner.scene = "test";
        return banner;
    }

    @Test
    public void advancesEveryFourSecondsAndOpensTheTappedRoute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SliderBannerView banner = new SliderBannerView(activity, null);
        activity.setContentView(banner);
        List<BannerInfo> banners = new ArrayList<>();
        banners.add(routeBanner("task_search?from=banner0"));
        banners.add(routeBanner("task_search?from=banner1"));
        banners.add(routeBanner("task_search?from=banner2"));
        banner.setSlideItems(banners);
        shadowOf(Looper.getMainLooper()).idle();

        // Three banners: page 30 is banner 0 with ten laps on either side.
        assertEquals(30, banner.viewPager.getCurrentItem());
        // A tap on the page in view, as after a passed real-name check (HomeFragment sets the flag
        // from the user info).
        AuthUtils.authRequired = true;
        try {
            pageInView(banner).findViewById(com.valdanor.deliver.R.id.iv_banner).performClick();
        } finally {
            AuthUtils.authRequired = false;
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("banner0", started.getStringExtra("from"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(30, banner.viewPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(31, banner.viewPager.getCurrentItem());
        banner.stopSlide();
    }

    @Test
    public void refreshAfterSwipingNearTheLastPageMovesThePagerBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SliderBannerView banner = new SliderBannerView(activity, null);
        activity.setContentView(banner);
        List<BannerInfo> banners = new ArrayList<>();
        banners.add(routeBanner("task_search?from=banner0"));
        banners.add(routeBanner("task_search?from=banner1"));
        banners.add(routeBanner("task_search?from=banner2"));
        banner.setSlideItems(banners);
        shadowOf(Looper.getMainLooper()).idle();
        // Swiped on to page 298 of 300 (banner 1); the home page then hands the banners again.
        banner.viewPager.setCurrentItem(298, false);
        banner.setSlideItems(banners);
        shadowOf(Looper.getMainLooper()).idle();

        // Back to banner 1 with ten laps on either side.
        assertEquals(31, banner.viewPager.getCurrentItem());
        banner.stopSlide();
    }

    @Test
    public void popupConfirmRefusedShowsTheServerMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        new QuickCallInitTask().init(app);
        KvStore.markNotFirstLaunch(app);
        DeliverTestServer server = new DeliverTestServer((path, body, exchange) -> {
            if (path.equals("/api/banner/popup")) {
                return "{\"success\":true,\"error_code\":0,\"data\":{\"popup_data\":{\"cancel_text\":\"取消\","
                        + "\"confirm_text\":\"签约\",\"confirm_api\":\"/api/banner/sign\"}}}";
            }
            return path.equals("/api/banner/sign") ? "{\"success\":false,\"error_code\":1000,"
                    + "\"error_message\":\"签约名额已满\",\"data\":{\"sign_status\":0}}" : null;
        });
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            SliderBannerView banner = new SliderBannerView(activity, null);
            activity.setContentView(banner);
            banner.setFragmentManager(activity.getSupportFragmentManager());
            BannerInfo popup = routeBanner(null);
            popup.action_type = 0;
            popup.popup_api = "/api/banner/popup";
            banner.setSlideItems(Collections.singletonList(popup));
            shadowOf(Looper.getMainLooper()).idle();
            AuthUtils.authRequired = true;
            try {
                banner.viewPager.getChildAt(0).findViewById(com.valdanor.deliver.R.id.iv_banner).performClick();
            } finally {
                AuthUtils.authRequired = false;
            }
            ShownViews.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NewToastDialog") != null);
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NewToastDialog");
            dialog.getDialog().findViewById(com.valdanor.deliver.R.id.tv_dialog_toast_details).performClick();
            ShownViews.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("签约名额已满", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        } finally {
            server.stop();
        }
    }

    private static View pageInView(SliderBannerView banner) {
        for (int i = 0; i < banner.viewPager.getChildCount(); i++) {
            View child = banner.viewPager.getChildAt(i);
            if (child.getLeft() == banner.viewPager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page in view");
    }
}
