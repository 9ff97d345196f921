package com.valdanor.deliver.commodity;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.adapter.PersonalMultiAdapter;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import apiserver.ApiServer;

/**
 * The recommended goods under the mine tab (PersonalFragment2's feed from
 * /user/recommend/goods) against the API stand-in: the first page of cards shows, and scrolling to
 * its end loads the next page (20 goods a page; the stand-in holds 25).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class RecommendedGoodsJobTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        synchronized (api.state()) {
            // The courier has seen the branch notice already.
            api.state().accountByMobile(Courier.MOBILE).getAsJsonArray("read_alerts").add(101);
            JsonArray goods = api.state().data.getAsJsonObject("recommend_goods").getAsJsonArray("goods");
            for (int i = goods.size() + 1; i <= 25; i++) {
                JsonObject more = goods.get(i % 4).getAsJsonObject().deepCopy();
                more.addProperty("goods_id", 60000 + i);
                more.addProperty("goods_name", "驿站好物 " + i);
                goods.add(more);
            }
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void firstPageShowsAndScrollingLoadsTheNext() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.checked_person));
        RecyclerView list = main.findViewById(R.id.home_list);
        PersonalMultiAdapter adapter = (PersonalMultiAdapter) list.getAdapter();
        waitFor(() -> adapter.goodsList.size() == 20);

        // The first card, laid out under the courier's row.
        View card = firstCard(list);
        assertEquals("加厚快递打包胶带 6卷装", ((TextView) card.findViewById(R.id.tv_goods_name)).getText().toString());
        // Its price reads with one ¥: the card's own sign, then the price.
        TextView yuan = card.findViewById(R.id.price_container);
        assertEquals("¥9.90", (yuan.isShown() ? yuan.getText().toString() : "")
                + ((TextView) card.findViewById(R.id.tv_goods_price)).getText());

        // The courier flings down the feed until its end: the next page comes.
        for (int i = 0; i < 20 && adapter.goodsList.size() == 20; i++) {
            ShownViews.layout(list);
            list.fling(0, 20000);
            for (int j = 0; j < 10; j++) {
                ShownViews.layout(list);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        waitFor(() -> adapter.goodsList.size() == 25);
        assertEquals("驿站好物 25", adapter.goodsList.get(24).goodsName);
    }

    private static View firstCard(RecyclerView list) {
        waitFor(() -> {
            ShownViews.layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.tv_goods_name) != null) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; ; i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_goods_name) != null) {
                return list.getChildAt(i);
            }
        }
    }
}
