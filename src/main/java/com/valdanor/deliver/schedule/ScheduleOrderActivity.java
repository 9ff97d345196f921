/*
 * Shows a paged list of scheduling orders with two tabs, a count badge, three drop-down filters
 * (order type, sort, postman), pull-to-refresh and load-more. The applied filter is kept in
 * filterParams, while the selected tab id and the current page number are kept in the view model.
 * Tab switches, filter changes, refreshes, resumes and confirmed appointments call
 * loadOrders(true), and load-more calls loadOrders(false). loadOrders turns that state into
 * request parameters, and its callback passes results to showOrders, which merges them through the
 * view model into the adapter. A timer started in initViews posts to the view model every second
 * until onDestroy cancels it.
 */
package com.valdanor.deliver.schedule;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.adapter.OrderDispatchFilterAdapter;
import com.valdanor.deliver.schedule.card.ScheduleCardBinder;
import com.valdanor.deliver.schedule.dialog.AppointAlertDialog;
import com.valdanor.deliver.schedule.filter.EmpFilterAdapter;
import com.valdanor.deliver.schedule.model.OrderDispatchViewModel;
import com.valdanor.deliver.schedule.model.ScheduleFilter;
import com.valdanor.deliver.schedule.model.ScheduleOrderDTO;
import com.valdanor.deliver.schedule.model.ScheduleOrderResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调度订单列表页面
 *
 * @see R.layout#order_dispatch
 */
public class ScheduleOrderActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, LoadMoreAdapter.OnLoadMoreListener {

    private RecyclerView recyclerView;

    private TextView secondTab;

    private TextView firstTab;

    private TextView countBadge;

    private View secondTabIndicator;

    private View firstTabIndicator;

    private View orderTypeFilter;

    private View sortFilter;

    private TextView orderTypeLabel;

    private ImageView orderTypeArrow;

    private TextView sortLabel;

    private ImageView sortArrow;

    private View postmanFilter;

    private TextView postmanLabel;

    private ImageView postmanArrow;

    private OrderDispatchViewModel viewModel;

    private SwipeRefreshLayout refreshLayout;

    private ScheduleFilter filterParams;

    /**
     * Binds views and listeners, builds the list adapter and starts the timer. It reads
     * showAllOrders and scheduleCount, so handleIntent must have filled them before this runs for
     * the tab visibility and the first badge to match the intent.
     */
    @Override
    public void initViews() {
        countBadge = findViewById(R.id.tv_list_count);
        filterParams = new ScheduleFilter();
        recyclerView = findViewById(R.id.rv_content);// 订单列表
        // secondTab is bound to tv_tab_first and firstTab to tv_tab_second, and the indicator
        // fields cross the same way; selectTab and loadOrders compare against these ids, not the
        // field names.
        secondTab = findViewById(R.id.tv_tab_first);
        firstTab = findViewById(R.id.tv_tab_second);
        secondTabIndicator = findViewById(R.id.tab_first_indicator);
        firstTabIndicator = findViewById(R.id.tab_second_indicator);
        orderTypeFilter = findViewById(R.id.rl_order_type_filter);
        sortFilter = findViewById(R.id.rl_sort_filter);
        orderTypeLabel = orderTypeFilter.findViewById(R.id.tv_title);
        // The same "订单类型" text is written again by resetStatusFilter and confirmStatusFilter when
        // no type filter is set, so a change here must be repeated there.
        SafeCollections.setText(orderTypeLabel, "订单类型");
        // Caps the label at 64dp, which also bounds combined labels set later, such as "即将超时,上报单".
        orderTypeLabel.setMaxWidth(ScreenUtil.dip2px(64));
        orderTypeArrow = orderTypeFilter.findViewById(R.id.iv_arrow);
        sortLabel = sortFilter.findViewById(R.id.tv_title);
        SafeCollections.setText(sortLabel, "按剩余时间排序");

        sortArrow = sortFilter.findViewById(R.id.iv_arrow);
        refreshLayout = findViewById(R.id.refresh_layout);
        postmanFilter = findViewById(R.id.rl_postman_filter);
        postmanLabel = postmanFilter.findViewById(R.id.tv_title);
        // "小件员" is also restored when the postman popup's "全部" entry (emp_id -1) is picked.
        SafeCollections.setText(postmanLabel, "小件员");
        postmanLabel.setMaxWidth(ScreenUtil.dip2px(60));
        postmanArrow = postmanFilter.findViewById(R.id.iv_arrow);
        firstTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);
        orderTypeFilter.setOnClickListener(this);
        sortFilter.setOnClickListener(this);
        postmanFilter.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);

        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                finish();
                                                            }
                                                        }
        );
        registerMessageTypes(Arrays.asList("message_notice_msg_push"));
        findViewById(R.id.iv_search).setOnClickListener(this);
        // Scoped to this activity, so the tab id, page counter, order list and selections the view
        // model holds survive configuration changes.
        viewModel = ViewModelProviders.of(this).get(OrderDispatchViewModel.class);
        adapter = new LoadMoreAdapter();
        adapter.setLoadMoreListener(this);
        // Each ScheduleOrderDTO row is drawn by ScheduleCardBinder, which receives the view model
        // and showAppointDialog as its (position, order) callback.
        adapter.register(ScheduleOrderDTO.class, new ScheduleCardBinder(viewModel, this::showAppointDialog));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Every row gets a 16dp inset on left, right and top and none at the bottom, so the next
        // row's top inset is the only gap between cards.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = ScreenUtil.dip2px(16);
                outRect.right = ScreenUtil.dip2px(16);
                outRect.top = ScreenUtil.dip2px(16);
            }
        });
        adapter.attachRecyclerView(recyclerView);    //attach加载更多控件
        // Counts down one day (86,400,000 ms) in 1,000 ms ticks and posts 1 to orderCountLive on
        // each tick. onFinish starts it again, so it keeps ticking once a second for the life of
        // the page until onDestroy cancels it.
        refreshTimer = new CountDownTimer(86400000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                viewModel.orderCountLive.postValue(1);
            }

            @Override
            public void onFinish() {
                refreshTimer.start();
            }
        };
        refreshTimer.start();

        // Whenever loadingStateLive emits, the list jumps to position 0; the emitted value itself
        // is ignored by scrollToTop.
        viewModel.loadingStateLive.observe(this, this::scrollToTop);
        // With show_all_order false, only the tv_tab_second tab and both indicators are hidden,
        // leaving the tv_tab_first view as the only tab.
        if (!showAllOrders) {
            firstTab.setVisibility(View.GONE);
            SafeCollections.setVisibility(firstTabIndicator, View.GONE);
            SafeCollections.setVisibility(secondTabIndicator, View.GONE);
        }
        // Shows the count passed in the intent before any response has arrived.
        updateCountBadge();
    }

    /**
     * Opened from a card with its adapter position. The dialog receives the order's org id, mail
     * order number, position and a "sender_address sender_name" line, and the position string is
     * used as its fragment tag. The callback waits 1,000 ms on the UI thread and reloads page 1
     * only for the exact string "true"; any other value leaves the list as it is.
     */
    private void showAppointDialog(int position, final ScheduleOrderDTO scheduleOrderDTO) {
        AppointAlertDialog uiAppointAlertDialog = new AppointAlertDialog();
        uiAppointAlertDialog.init(scheduleOrderDTO.org_id,
                scheduleOrderDTO.mail_order_sn,
                position,
                scheduleOrderDTO.sender_address.concat(" ").concat(scheduleOrderDTO.sender_name),
                new Consumer2<String>() {
                    @Override
                    public void accept(final String s) {
                        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", () -> {
                            if (TextUtils.equals(s, "true")) {
                                loadOrders(true);
                            }
                        }, 1000);
                    }
                });
        uiAppointAlertDialog.show(getSupportFragmentManager(), String.valueOf(position));
    }

    private void scrollToTop(Integer status) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Maps the count to badge text: 150 gives "99+", 7 gives "7", and 0 or a negative value gives
     * empty text, which hides the badge with GONE instead of showing an empty circle.
     */
    private void updateCountBadge() {
        String badgeText = "";
        if (scheduleCount > 99) {
            badgeText = "99+";
        } else if (scheduleCount < 1) {
            badgeText = "";
        } else {
            badgeText = String.valueOf(scheduleCount);
        }

        if (!TextUtils.isEmpty(badgeText)) {
            countBadge.setVisibility(View.VISIBLE);
            SafeCollections.setText(countBadge, badgeText);
        } else {
            countBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Filled by handleIntent and later by data.total of responses on the tv_tab_first tab;
     * updateCountBadge is its only reader.
     */
    int scheduleCount;

    /**
     * Filled from show_all_order; the default false hides the tv_tab_second tab in initViews.
     */
    boolean showAllOrders;

    /**
     * Each extra is accepted either as a String, parsed through SafeFormatUtils, or as a typed int
     * or boolean extra. With a null intent or no extras, both fields keep their defaults of 0 and
     * false.
     */
    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("schedule_count") && intent.getExtras().get("schedule_count") instanceof String) {
                scheduleCount = SafeFormatUtils.safeParseInt(intent.getStringExtra("schedule_count"));
            } else {
                scheduleCount = intent.getIntExtra("schedule_count", 0);
            }
            if (intent.getExtras().containsKey("show_all_order") && intent.getExtras().get("show_all_order") instanceof String) {
                showAllOrders = SafeFormatUtils.safeParseBoolean(intent.getStringExtra("show_all_order"));
            } else {
                showAllOrders = intent.getBooleanExtra("show_all_order", false);
            }
        }
    }

    /**
     * Clicks that Debounce reports as rapid are dropped before dispatch. Tab ids go to selectTab,
     * the three filter rows open their popups, and the search icon routes to
     * "schedule_order_search".
     */
    @Override
    public void onClick(View v) {
        if (Debounce.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.tv_tab_first) {
            selectTab(R.id.tv_tab_first);
        } else if (v.getId() == R.id.tv_tab_second) {
            selectTab(R.id.tv_tab_second);
        } else if (v.getId() == R.id.rl_order_type_filter) {
            showStatusFilter(orderTypeFilter);
        } else if (v.getId() == R.id.rl_sort_filter) {
            showFilterPopup(sortFilter);
        } else if (v.getId() == R.id.rl_postman_filter) {
            showPostmanFilter(postmanFilter);
        } else if (v.getId() == R.id.iv_search) {
            UrlRouter.getInstance().buildRouter("schedule_order_search").go(this);
        }
    }

    /**
     * Reloads page 1 every time the page comes to the foreground, including the first start;
     * initViews itself starts no load.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadOrders(true);
    }

    /**
     * Returns early when the tab is already selected, so tapping the current tab does not reload.
     * The id stored in viewModel.placeholderIconRes becomes tab_type in loadOrders ("2" for
     * tv_tab_first, "1" otherwise) and decides whether a response updates the badge.
     */
    private void selectTab(int resId) {
        if (resId == viewModel.placeholderIconRes) {
            return;
        }
        viewModel.placeholderIconRes = resId;
        // The selected tab gets black_2C1F20 text and a VISIBLE indicator; the other gets
        // color_807979 and INVISIBLE, which keeps its space in the layout.
        if (resId == R.id.tv_tab_first) {
            secondTab.setTextColor(getResources().getColor(R.color.black_2C1F20));
            firstTab.setTextColor(getResources().getColor(R.color.color_807979));
            SafeCollections.setVisibility(secondTabIndicator, View.VISIBLE);
            SafeCollections.setVisibility(firstTabIndicator, View.INVISIBLE);
        } else if (resId == R.id.tv_tab_second) {
            firstTab.setTextColor(getResources().getColor(R.color.black_2C1F20));
            secondTab.setTextColor(getResources().getColor(R.color.color_807979));
            SafeCollections.setVisibility(firstTabIndicator, View.VISIBLE);
            SafeCollections.setVisibility(secondTabIndicator, View.INVISIBLE);
        }
        loadOrders(true);
    }

    /**
     * Sort popup. Highlights the sort row, lists options through OrderDispatchFilterAdapter (given
     * the anchor id) and drops 12dp below the anchor. Picking an option runs onSortSelected, and
     * any dismissal restores the row's idle look through onPopupDismissed.
     */
    private void showFilterPopup(final View anchor) {
        setFilterHighlight(anchor, false);
        View popup = getLayoutInflater().inflate(R.layout.popup_window_filter, null);
        RecyclerView rvContent = popup.findViewById(R.id.rv_filter);
        OrderDispatchFilterAdapter filterAdapter = new OrderDispatchFilterAdapter(this, anchor.getId());
        View v = popup.findViewById(R.id.v_space);

        rvContent.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvContent.setAdapter(filterAdapter);
        rvContent.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = ScreenUtil.dip2px(16);
            }
        });
        // Created focusable, so the popup takes input focus while it is open.
        final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        SensitiveApiGuard.showAsDropDownSafe(popupWindow, anchor, 0, ScreenUtil.dip2px(12));
        filterAdapter.setListener(() -> onSortSelected(popupWindow));
        popupWindow.setOnDismissListener(() -> onPopupDismissed(anchor));
        // Touches on the v_space area close the popup on ACTION_DOWN and return true, so every
        // touch there is consumed and does not reach views underneath.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Reads the choice back from viewModel.getSelectedSortItem(), so the filter adapter must have
     * stored its selection there before calling the listener. The descriptor's code becomes
     * sort_field and its label the row text, then page 1 reloads.
     */
    private void onSortSelected(PopupWindow popup) {
        popup.dismiss();
        filterParams.sortField = viewModel.getSelectedSortItem().descriptor.getCode();
        SafeCollections.setText(sortLabel, viewModel.getSelectedSortItem().descriptor.getLabel());
        loadOrders(true);
    }

    private void onPopupDismissed(View anchor) {
        setFilterHighlight(anchor, true);
    }

    /**
     * Fetches the employee list through the view model, and the popup is built only inside the
     * callback. The callback can arrive after the anchor has left its window or the activity has
     * started finishing, so it logs and returns when there is no window token, because a
     * PopupWindow needs an attached anchor to show.
     */
    private void showPostmanFilter(final View anchor) {
        viewModel.fetchAllSubAcceptEmp(false, new Consumer2<List<UserInfoResponse.EmpInfo>>() {
            @Override
            public void accept(List<UserInfoResponse.EmpInfo> empInfos) {
                if (anchor == null || anchor.getApplicationWindowToken() == null || ScheduleOrderActivity.this == null || ScheduleOrderActivity.this.isFinishing()) {
                    PLog.e("ScheduleOrderActivity", "anchor token may be null, return");
                    return;
                }
                // Puts a "全部" entry with emp_id -1 at index 0; -1 is the value loadOrders treats
                // as no postman filter.
                SafeCollections.add(empInfos, 0, new UserInfoResponse.EmpInfo("全部", -1L, -1L));
                setFilterHighlight(anchor, false);
                View popup = getLayoutInflater().inflate(R.layout.popup_window_order_filter, null);
                final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                RecyclerView rvContent = popup.findViewById(R.id.rv_filter);
                View v = popup.findViewById(R.id.v_space);
                EmpFilterAdapter postmanFilterAdapter = new EmpFilterAdapter(ScheduleOrderActivity.this, viewModel, empInfos, new EmpFilterAdapter.OnItemClickListener() {
                    @Override
                    public void OnItemClick() {
                        popupWindow.dismiss();
                        // The id is stored as a string: picking emp_id 1024 sends postman_id
                        // "1024", while "全部" stores "-1", which loadOrders leaves out of the
                        // request.
                        filterParams.postmanId = String.valueOf(viewModel.getSelectedEmp().emp_id);
                        if (viewModel.getSelectedEmp().emp_id == -1L) {
                            SafeCollections.setText(postmanLabel, "小件员");
                        } else {
                            SafeCollections.setText(postmanLabel, viewModel.getSelectedEmp().empName);
                        }
                        loadOrders(true);
                    }
                });
                rvContent.setLayoutManager(new LinearLayoutManager(ScheduleOrderActivity.this, LinearLayoutManager.VERTICAL, false));
                rvContent.setAdapter(postmanFilterAdapter);
                rvContent.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        outRect.top = ScreenUtil.dip2px(16);
                    }
                });
                // A failing show is logged and reported as "popup_win_crash" instead of
                // propagating; the dismiss and touch listeners below are attached either way.
                try {
                    PLog.i("ScheduleOrderActivity", "popup win show");
                    SensitiveApiGuard.showAsDropDownSafe(popupWindow, anchor, 0, ScreenUtil.dip2px(12));
                } catch (Exception e) {
                    PLog.e("ScheduleOrderActivity", Log.getStackTraceString(e));
                    PmmReportUtil.reportUpgradeEvent("popup_win_crash", Log.getStackTraceString(e), new HashMap(), new HashMap(), null, null);
                }
                popupWindow.setOnDismissListener(() -> onPopupDismissed(anchor));
                // Same v_space handling as the sort popup: ACTION_DOWN dismisses, and every touch
                // is consumed.
                v.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        popupWindow.dismiss();
                    }
                    return true;
                });
            }
        }, -1L, false);
    }

    /**
     * Edits scheduleType and pickTimeType through a draft. Radio changes write only to the draft,
     * confirm copies it into filterParams, reset clears filterParams directly, and any other
     * dismissal discards the draft. Values 1 and 2 pre-check specific buttons, and any other
     * value, including -1, checks the "no limit" button.
     */
    private void showStatusFilter(View anchor) {
        final ScheduleFilter draft = new ScheduleFilter();
        draft.scheduleType = filterParams.scheduleType;
        draft.pickTimeType = filterParams.pickTimeType;
        setFilterHighlight(anchor, false);
        View popup = getLayoutInflater().inflate(R.layout.filter_order_status, null);
        final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Button btnReset = popup.findViewById(R.id.btn_reset);
        Button btnConfirm = popup.findViewById(R.id.btn_confirm);
        RadioGroup scheduleTypeRg = popup.findViewById(R.id.rg_schedule_type);
        RadioGroup timeTypeRg = popup.findViewById(R.id.rg_timeout_type);

        btnReset.setOnClickListener(v -> {
            resetStatusFilter(popupWindow, v);
        });

        btnConfirm.setOnClickListener(v -> {
            confirmStatusFilter(draft, popupWindow, v);
        });

        if (filterParams.scheduleType == 1) {
            scheduleTypeRg.check(R.id.rb_schedule);
        } else if (filterParams.scheduleType == 2) {
            scheduleTypeRg.check(R.id.rb_not_schedule);
        } else {
            scheduleTypeRg.check(R.id.rb_schedule_type_no_limit);
        }

        if (filterParams.pickTimeType == 1) {
            timeTypeRg.check(R.id.rb_over);
        } else if (filterParams.pickTimeType == 2) {
            timeTypeRg.check(R.id.rb_about_over);
        } else {
            timeTypeRg.check(R.id.rb_time_type_no_limit);
        }

        // The listeners are attached after the initial check() calls, so the pre-selection from
        // filterParams is not written into draft by them; draft starts from filterParams, so a
        // group the user leaves untouched keeps its applied value.
        scheduleTypeRg.setOnCheckedChangeListener((group, checkedId) -> {
            onScheduleTypeChecked(draft, group, checkedId);
        });

        timeTypeRg.setOnCheckedChangeListener((group, checkedId) -> {
            onTimeTypeChecked(draft, group, checkedId);
        });

        // Dismissal by any route restores the order-type row's idle look through
        // onStatusPopupDismissed.
        SensitiveApiGuard.showAsDropDownSafe(popupWindow, anchor, 0, ScreenUtil.dip2px(12));
        popupWindow.setOnDismissListener(() -> onStatusPopupDismissed(anchor));
    }

    /**
     * Sets both types to -1, which loadOrders leaves out, restores the default label, reloads page
     * 1 and closes the popup. The draft is left alone; the next open builds a new one from
     * filterParams.
     */
    private void resetStatusFilter(PopupWindow popup, View v) {
        filterParams.pickTimeType = -1;
        filterParams.scheduleType = -1;
        SafeCollections.setText(orderTypeLabel, "订单类型");
        loadOrders(true);
        popup.dismiss();
    }

    /**
     * Label examples: pickTimeType 1 with scheduleType 2 gives "已超时,上报单". Only scheduleType 2 set
     * gives "上报单". Any set value other than 1 shows the second text.
     */
    private void confirmStatusFilter(ScheduleFilter draft, PopupWindow popup, View v) {
        // The draft is copied in before the label is built, so the label matches what the next
        // request sends; with both at -1 the default "订单类型" label is restored.
        filterParams.pickTimeType = draft.pickTimeType;
        filterParams.scheduleType = draft.scheduleType;
        if (filterParams.pickTimeType == -1 && filterParams.scheduleType == -1) {
            SafeCollections.setText(orderTypeLabel, "订单类型");
        } else {
            String selectedLabel = "";
            if (filterParams.pickTimeType != -1 && filterParams.scheduleType != -1) { // 非两个不限
                selectedLabel = (filterParams.pickTimeType == 1 ? "已超时" : "即将超时")
                        .concat(",")
                        .concat(filterParams.scheduleType == 1 ? "兜底单" : "上报单");
            } else if (filterParams.pickTimeType == -1) {
                // Only pickTimeType is -1 here, so the label names just the schedule type; the
                // else branch below is the mirror case with only the time type set.
                selectedLabel = filterParams.scheduleType == 1 ? "兜底单" : "上报单";
            } else {
                selectedLabel = filterParams.pickTimeType == 1 ? "已超时" : "即将超时";
            }
            SafeCollections.setText(orderTypeLabel, selectedLabel);
        }
        loadOrders(true);
        popup.dismiss();
    }

    /**
     * Maps radio ids to draft.scheduleType: no limit is -1, rb_schedule is 1 and rb_not_schedule
     * is 2. An unknown id leaves the draft unchanged, and nothing outside the draft is written.
     */
    private static void onScheduleTypeChecked(ScheduleFilter draft, RadioGroup scheduleRg, int subId) {
        if (subId == R.id.rb_schedule_type_no_limit) {
            draft.scheduleType = -1;
        } else if (subId == R.id.rb_schedule) {
            draft.scheduleType = 1;
        } else if (subId == R.id.rb_not_schedule) {
            draft.scheduleType = 2;
        }
    }

    /**
     * Maps radio ids to draft.pickTimeType: no limit is -1, rb_over is 1 and rb_about_over is 2;
     * note that rb_over pairs with 1, the value confirmStatusFilter labels "已超时".
     */
    private static void onTimeTypeChecked(ScheduleFilter draft, RadioGroup timeRg, int subId) {
        if (subId == R.id.rb_time_type_no_limit) {
            draft.pickTimeType = -1;
        } else if (subId == R.id.rb_about_over) {
            draft.pickTimeType = 2;
        } else if (subId == R.id.rb_over) {
            draft.pickTimeType = 1;
        }
    }

    private void onStatusPopupDismissed(View anchor) {
        setFilterHighlight(anchor, true);
    }

    // dismissed 为 false 时表示筛选弹窗已展开
    private void setFilterHighlight(View filter, boolean dismissed) {
        // Picks the label and arrow of the row being toggled; any id other than the order-type and
        // sort rows falls through to the postman row. Open rows get dark text and an up arrow, and
        // closed rows get grey text and a down arrow.
        TextView tvFilter;
        ImageView ivFilter;
        if (filter.getId() == R.id.rl_order_type_filter) {
            tvFilter = orderTypeLabel;
            ivFilter = orderTypeArrow;
        } else if (filter.getId() == R.id.rl_sort_filter) {
            tvFilter = sortLabel;
            ivFilter = sortArrow;
        } else {
            tvFilter = postmanLabel;
            ivFilter = postmanArrow;
        }
        tvFilter.setTextColor(getResources().getColor(dismissed ? R.color.color_807979 : R.color.black_2C1F20));
        ivFilter.setImageResource(dismissed ? R.drawable.down_arrow : R.drawable.up_arrow);
    }

    /**
     * Created in initViews; load-more state is moved by finishLoading and setLoadMoreEnabled in
     * loadOrders and showOrders.
     */
    private LoadMoreAdapter adapter;

    /**
     * Pull-to-refresh reloads page 1; the spinner is stopped in the request's onComplete.
     */
    @Override
    public void onRefresh() {
        loadOrders(true);
    }

    /**
     * When isInit is true the page counter in viewModel.defaultTabType resets to 1; otherwise it
     * is incremented. It is sent as page_no and advanced before the request goes out; a load-more
     * that shows no orders steps it back.
     */
    private void loadOrders(boolean isInit) {
        // shown is a one-element array so the anonymous callback can write it; only onSuccess sets
        // it, and onComplete reads it to tell a shown page from a failed or unusable one. Example:
        // with the counter at 3, load-more sends page_no 4, and a failure brings it back to 3, so
        // the next load-more asks for page 4 again.
        final boolean[] shown = {false};
        if (isInit) {
            viewModel.defaultTabType = 1;
        } else {
            viewModel.defaultTabType++;
        }
        PLog.i("ScheduleOrderActivity", filterParams.toString());
        Map<String, String> params = new HashMap<String, String>(6);
        // Fields at -1, and an empty or "-1" postman, are left out. Example: scheduleType 2,
        // pickTimeType -1, sortField 3 on tv_tab_first page 1 sends schedule_type "2", sort_field
        // "3", tab_type "2", page_no "1" and page_size, with no pick_time_type or postman_id.
        if (!TextUtils.equals(filterParams.postmanId, "-1") && !TextUtils.isEmpty(filterParams.postmanId)) {
            SafeCollections.put(params, "postman_id", filterParams.postmanId);
        }
        if (filterParams.scheduleType != -1) {
            SafeCollections.put(params, "schedule_type", String.valueOf(filterParams.scheduleType));
        }
        if (filterParams.sortField != -1) {
            SafeCollections.put(params, "sort_field", String.valueOf(filterParams.sortField));
        }
        if (filterParams.pickTimeType != -1) {
            SafeCollections.put(params, "pick_time_type", String.valueOf(filterParams.pickTimeType));
        }
        if (viewModel.placeholderIconRes == R.id.tv_tab_first) {
            SafeCollections.put(params, "tab_type", "2");
        } else {
            SafeCollections.put(params, "tab_type", "1");
        }
        SafeCollections.put(params, "page_no", String.valueOf(viewModel.defaultTabType));
        SafeCollections.put(params, "page_size", String.valueOf(viewModel.pageSize));
        HttpUtils.postWithBody("/api/logistics_roubaix/schedule/order/query", null, params, new EntityCallback<ScheduleOrderResponse>() {
            @Override
            public void onSuccess(final ScheduleOrderResponse result) {
                super.onSuccess(result);
                // Only tv_tab_first responses update the badge, so after switching to the other
                // tab the last total stays shown.
                if (result != null && result.success && result.data != null && viewModel.placeholderIconRes == R.id.tv_tab_first) {
                    scheduleCount = result.data.total;
                    updateCountBadge();
                }
                if (result != null && result.success && result.data != null) {
                    shown[0] = true;
                    showOrders(result, isInit);
                }
            }

            @Override
            public void onRawData(int code, String rawData) {
                super.onRawData(code, rawData);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Runs whether or not the request succeeded, so the refresh spinner always stops;
                // when nothing was shown, finishLoading(false) ends the adapter's loading state.
                refreshLayout.setRefreshing(false);
                if (!shown[0]) {
                    if (!isInit) {
                        viewModel.defaultTabType--;
                    }
                    adapter.finishLoading(false);
                }
                if (isInit) {
                    //针对下拉刷新后 列表更新后位置的处理
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    @Override
    public void onLoadMore() {
        loadOrders(false);
    }

    /**
     * Passes the page and isInit to addUniqueOrders, then shows viewModel.getSelectedOrders(). A
     * page-1 load redraws the whole list, while a later page notifies only the inserted range,
     * whose first value is the start position and second the item count: {20, 10} inserts rows 20
     * to 29. Loading is then marked finished, and load-more stays enabled only while has_next_page
     * is true.
     */
    private void showOrders(ScheduleOrderResponse result, boolean isInit) {
        int[] range = viewModel.addUniqueOrders(result.data.list, isInit);
        adapter.setItems(viewModel.getSelectedOrders());
        if (isInit) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(SafeCollections.get(range, 0), SafeCollections.get(range, 1));
        }
        adapter.finishLoading(true);
        adapter.setLoadMoreEnabled(result.data.has_next_page);
    }

    /**
     * Created and started in initViews, restarted by its own onFinish and cancelled in onDestroy.
     */
    private CountDownTimer refreshTimer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling is needed because onFinish restarts the timer; without this it would keep
        // posting to the view model every second after the page is gone.
        refreshTimer.cancel();
    }

    @Override
    public int getLayoutId() {
        // Layout for this page.
        return R.layout.order_dispatch;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // Root view used as the status-bar padding view.
        return R.id.root_view;
    }

}
