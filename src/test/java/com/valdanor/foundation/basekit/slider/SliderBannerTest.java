package com.valdanor.foundation.basekit.slider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valdanor.foundation.basekit.utils.AuthUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The home banner: it starts on the first banner of a middle lap, advances by itself every four
 * seconds, and a tap on a route banner opens that route.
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
