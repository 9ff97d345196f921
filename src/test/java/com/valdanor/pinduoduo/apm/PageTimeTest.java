package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.apm.page_time.PageTimeRecorderManager;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.service.CallbackDispatcher;
import com.valdanor.testing.ReturningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class PageTimeTest {

    /** A tab page that loads its list like the assignment tab does. */
    public static class ListPage extends BaseFragment {
        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public boolean isPageTimeEnabled() {
            return true;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            PageTimeRecorderManager.getInstance().onRequestStart(this);
        }

        void onListLoaded() {
            PageTimeRecorderManager.getInstance().onRequestEnd(this);
            PageTimeRecorderManager.getInstance().observeDrawEnd(this, rootView);
        }
    }

    @Test
    public void pageLeavingAfterDrawReportsPageTimeEvent() throws Exception {
        ApmTestHost.start();
        LinkedBlockingQueue<CustomReportParams> reports = new LinkedBlockingQueue<>();
        CallbackDispatcher.getInstance().setListener(reports::add);

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        ListPage page = new ListPage();
        // As MainActivity does before adding a tab fragment.
        PageTimeRecorderManager.getInstance().onFragmentCreated(page, SystemClock.elapsedRealtime());
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page, "list").commitNow();
        SystemClock.sleep(120);
        page.onListLoaded();
        // The next frame of the page's window.
        page.getView().getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().stop();

        CustomReportParams event = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull("page-time event reported", event);
        assertEquals("91769", event.getId());
        assertTrue(event.getFloatFields().containsKey("on_create"));
        assertTrue(event.getFloatFields().containsKey("start_request"));
        assertTrue(event.getFloatFields().containsKey("end_request"));
        assertTrue(event.getFloatFields().containsKey("end_render_without_image"));
    }
}
