/*
 * Runs the mall assignment screen, a ViewPager of pages from MallAssignmentPagerAdapter with a
 * TabLayout bound to it, where the adapter also receives tab-selection events. initData reads
 * backLayout, so it depends on initViews having run first. initData also starts location with
 * permission, fetches the activity-scoped BaseMallViewModel, starts a self-restarting one-second
 * ticker that posts to its countLiveData, and refreshes the mall select upper limit. Each onResume
 * broadcasts onResumeMessage through MessageCenter. onDestroy stops the ticker and calls
 * refreshAll on the adapter.
 */
package com.valdanor.deliver.assignment.mall.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.mall.adapter.MallAssignmentPagerAdapter;
import com.valdanor.deliver.assignment.mall.config.MallConfig;
import com.valdanor.deliver.assignment.mall.viewmodel.BaseMallViewModel;
import com.valdanor.deliver.service.location.LocationPermissionHelper;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

public class MallAssignmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sent as the Message2 name on every onResume.
     */
    public static String onResumeMessage = "mall_on_resume";
    public static String processDoneMessage = "mall_process_advance_to_done";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout backLayout;
    private MallAssignmentPagerAdapter tabAdapter;
    private BaseMallViewModel viewModel;
    private CountDownTimer refreshTimer;

    @Override
    public void initViews() {
        backLayout = findViewById(R.id.backLayout);
        viewPager = findViewById(R.id.viewPager);
        tabAdapter = new MallAssignmentPagerAdapter(this);
        viewPager.setAdapter(tabAdapter);
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // The same adapter instance serves as pager adapter and tab-selected listener, so tab
        // changes reach it directly.
        tabLayout.addOnTabSelectedListener(tabAdapter);
    }

    @Override
    public void initData() {
        super.initData();
        LocationPermissionHelper.startLocationWithPermission();

        backLayout.setOnClickListener(this);
        findViewById(R.id.searchTask).setOnClickListener(this);

        // Scoped to this activity, so the instance survives configuration changes and is shared
        // with anything else asking for it through this activity.
        viewModel = ViewModelProviders.of(this).get(BaseMallViewModel.class);

        // Runs 86,400,000 ms (24 hours) with a tick every 1000 ms, so countLiveData receives the
        // value 1 about once a second.
        refreshTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                viewModel.countLiveData.postValue(1);
            }

            @Override
            public void onFinish() {
                // Restarting on finish makes the ticker endless, so it stops only through the
                // cancel in onDestroy.
                refreshTimer.start();
            }
        };
        refreshTimer.start();

        // 更新后台可调拨上限
        MallConfig.updateMallSelectUpperLimit();
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageCenter.getInstance().send(new Message2(onResumeMessage));
    }

    @Override
    public void onReceive(Message2 message2) {
        super.onReceive(message2);
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are dropped, so a double tap cannot open the search screen twice.
        if (Debounce.isRapidClick()) return;
        if (view.getId() == R.id.searchTask) {
            Router.build("mall_task_search").go(this);
        } else if (view.getId() == R.id.backLayout) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this cancel the endless ticker would keep posting to the view model after the
        // screen is gone.
        refreshTimer.cancel();
        tabAdapter.refreshAll();
    }

    @Override
    public int getLayoutId() {
        return R.layout.mall_assignment;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.mallAssignContainer;
    }
}
