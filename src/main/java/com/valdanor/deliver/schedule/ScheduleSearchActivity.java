/*
 * Lets a user search schedule orders by one field, chosen from a popup, and shows the hits as
 * cards. The chosen field lives in the shared OrderDispatchViewModel. setSearchTypeExpanded reads
 * it to set the label, hint and input type, and searchOrders reads its paramKey to build the
 * request. The request callback switches between the card list and the empty view. Tapping a card
 * opens AppointAlertDialog, and if the dialog answers "true", the search runs again one second
 * later.
 */
package com.valdanor.deliver.schedule;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.adapter.OrderDispatchFilterAdapter.SearchTypeAdapter;
import com.valdanor.deliver.schedule.card.ScheduleCardBinder;
import com.valdanor.deliver.schedule.dialog.AppointAlertDialog;
import com.valdanor.deliver.schedule.filter.SearchTypeItem;
import com.valdanor.deliver.schedule.model.OrderDispatchViewModel;
import com.valdanor.deliver.schedule.model.ScheduleOrderDTO;
import com.valdanor.deliver.schedule.model.ScheduleOrderResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.HashMap;
import java.util.List;

public class ScheduleSearchActivity extends BaseActivity implements View.OnClickListener {
    private EditText searchInput;
    private LinearLayout searchTypeLayout;
    private TextView searchTypeText;
    private TextView searchButton;
    private ImageView arrowIcon;
    private ImageView backButton;
    private RecyclerView resultList;

    /**
     * Holds the current search field type and is also passed to ScheduleCardBinder.
     * ViewModelProviders.of(this) scopes one instance to this activity.
     */
    OrderDispatchViewModel viewModel;
    private LoadMoreAdapter orderAdapter;
    private TextView emptyView;
    private LinearLayout anchorLayout;

    @Override
    public int getLayoutId() {
        return R.layout.order_dispatch_search;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.toolbar;
    }

    @Override
    public void initViews() {
        emptyView = findViewById(R.id.tv_empty_view);
        searchInput = findViewById(R.id.et_search_input);
        searchTypeLayout = findViewById(R.id.ll_search_type_container);
        searchTypeText = findViewById(R.id.tv_search_type);
        arrowIcon = findViewById(R.id.iv_arrow);
        searchButton = findViewById(R.id.tv_search);
        resultList = findViewById(R.id.rv_result_list);
        backButton = findViewById(R.id.iv_back_button);
        anchorLayout = findViewById(R.id.ll_anchor);

        orderAdapter = new LoadMoreAdapter();
        viewModel = ViewModelProviders.of(this).get(OrderDispatchViewModel.class);
        // Each card tap builds a new dialog for that order with its org id, mail order number,
        // position, and a label joining address and sender name with one space. For example, "Dock
        // 3" and "Kai" give "Dock 3 Kai".
        orderAdapter.register(ScheduleOrderDTO.class, new ScheduleCardBinder(viewModel, new ScheduleCardBinder.OnCardClickListener() {
            @Override
            public void click(int position, ScheduleOrderDTO item) {
                AppointAlertDialog dialog = new AppointAlertDialog();
                dialog.init(item.org_id, item.mail_order_sn, position,
                        item.sender_address.concat(" ").concat(item.sender_name),
                        new Consumer2() {
                            @Override
                            public void accept(Object response) {
                                scheduleCheck((String) response);
                            }

                            public void scheduleCheck(String response) {
                                // The check waits 1000 ms on the UI task queue before it compares
                                // the answer.
                                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ScheduleSearchActivity#initView", () -> checkResult(response), 1000L);
                            }

                            private void checkResult(String response) {
                                // Only the exact text "true" starts a new search. Null or any
                                // other value leaves the list as it is.
                                if (TextUtils.equals(response, "true")) {
                                    searchOrders();
                                }
                            }
                        });
                dialog.show(getSupportFragmentManager(), String.valueOf(position));
            }
        }));

        resultList = findViewById(R.id.rv_result_list);
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultList.setAdapter(orderAdapter);
        resultList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every card gets 16 dp on the left, right and top. The bottom keeps its default,
                // so the gap between two cards comes from the lower card's top offset.
                outRect.left = ScreenUtil.dip2px( 16f);
                outRect.right = ScreenUtil.dip2px( 16f);
                outRect.top = ScreenUtil.dip2px( 16f);
            }
        });
        orderAdapter.attachRecyclerView(resultList);

        backButton.setOnClickListener(this);
        searchTypeLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
    }

    @Override
    public void onClick(View view) {
        // A rapid repeat tap is dropped for all three buttons before the view id is checked.
        if (Debounce.isRapidClick()) {
            return;
        }
        if (view.getId() == R.id.iv_back_button) {
            onBackPressed();
        } else if (view.getId() == R.id.ll_search_type_container) {
            showSearchTypePopup();
        } else if (view.getId() == R.id.tv_search) {
            // Only zero-length input is refused here. Trimming happens later, in searchOrders.
            if (TextUtils.isEmpty(searchInput.getText())) {
                ToastUtil.showActivityToast(this, "搜索内容不能为空");
            } else {
                searchOrders();
                searchInput.clearFocus();
            }
        }
    }

    private void showSearchTypePopup() {
        // Called with false, this hides the keyboard and shows a dark label with an up arrow while
        // the popup is open.
        setSearchTypeExpanded(false);
        View popupView = getLayoutInflater().inflate(R.layout.popup_window_search_type, null);

        RecyclerView typeList = popupView.findViewById(R.id.rv_search_type_list);
        SearchTypeAdapter searchTypeAdapter = new SearchTypeAdapter(this);
        typeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        typeList.setAdapter(searchTypeAdapter);
        final PopupWindow switchTypeWindow = new PopupWindow(popupView);

        // A pick in the list dismisses this popup and, 100 ms later, shows the keyboard on the
        // search input.
        searchTypeAdapter.setListener(() -> dismissSearchTypePopup(switchTypeWindow));
        // An UNSPECIFIED spec lets the inflated view report its natural size. The window takes
        // that size plus 5 dp of width and 3 dp of height.
        int calculatedHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        popupView.measure(calculatedHeight, calculatedHeight);
        int height = popupView.getMeasuredHeight();
        switchTypeWindow.setWidth(popupView.getMeasuredWidth() + ScreenUtil.dip2px(5));
        switchTypeWindow.setHeight(height + ScreenUtil.dip2px(3));
        switchTypeWindow.setFocusable(true);
        // Shown below anchorLayout, shifted 16 dp right and 8 dp down.
        SensitiveApiGuard.showAsDropDownSafe(switchTypeWindow, anchorLayout, ScreenUtil.dip2px(16f), ScreenUtil.dip2px(8f));
        switchTypeWindow.setOnDismissListener(() -> {
            // Every dismissal restores the grey label and down arrow. It also rereads the field
            // type from viewModel for the label, hint and input type.
            onSearchTypePopupDismissed();
        });
    }

    private void dismissSearchTypePopup(PopupWindow window) {
        // dismiss also runs the listener set in showSearchTypePopup, so a pick schedules a
        // keyboard show from both places, each after 100 ms.
        window.dismiss();
        // 延迟显示键盘
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ScheduleSearchActivity#showSwitchTypeWindow", () -> showKeyboardAfterDismiss(), 100L);
    }

    private void showKeyboardAfterDismiss() {
        showKeyboard(this, searchInput);
    }

    private void onSearchTypePopupDismissed() {
        setSearchTypeExpanded(true);
    }

    /**
     * Restyles the search-type row for the field type now in viewModel. True shows the keyboard
     * after 100 ms with a grey label and down arrow. False hides it at once with a dark label and
     * up arrow.
     */
    private void setSearchTypeExpanded(boolean isExpanded) {
        if (isExpanded) {
            // 延迟显示键盘
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ScheduleSearchActivity#switchSearchTypeUI", () -> showKeyboardAfterExpand(), 100L);
        } else {
            // 手动隐藏键盘
            hideKeyboard(this, searchInput);
        }

        searchTypeText.setTextColor(getResources().getColor(isExpanded ?
                R.color.color_807979 : R.color.black_2C1F20));
        arrowIcon.setImageResource(isExpanded ? R.drawable.down_arrow : R.drawable.up_arrow);
        SafeCollections.setText(searchTypeText, viewModel.getSearchFieldType().label);
        // Phone searches accept digits only and ask for the last four phone digits, and name
        // searches accept text. Every other type asks for the last four digits of the sender order
        // number.
        if (viewModel.getSearchFieldType().type == SearchTypeItem.PHONE.type) {
            searchInput.setHint("输入手机号后四位");
            searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (viewModel.getSearchFieldType().type == SearchTypeItem.NAME.type) {
            searchInput.setHint("输入姓名");
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            searchInput.setHint("输入寄件单号后四位");
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    private void showKeyboardAfterExpand() {
        showKeyboard(this, searchInput);
    }

    private void showSearchResults(List<ScheduleOrderDTO> orders) {
        // A null or empty list shows the empty view and leaves the old adapter items in place,
        // hidden along with the list.
        if (orders == null || SafeCollections.size(orders) == 0) {
            showEmptyView();
            return;
        }

        showResultList();
        orderAdapter.setItems(orders);
        orderAdapter.notifyDataSetChanged();
    }

    private void searchOrders() {
        // Builds three entries: the field type's paramKey mapped to the trimmed input, page 1, and
        // a page size of 1000. Only that first page is requested, and input " 0427 " is sent as
        // "0427".
        HashMap<String, String> params = new HashMap<>(4);
        SafeCollections.put(params, viewModel.getSearchFieldType().paramKey, SafeCollections.trim(searchInput.getText().toString()));
        SafeCollections.put(params, "page_no", "1");
        SafeCollections.put(params, "page_size", "1000");
        HttpUtils.postWithBody(
                "/api/logistics_roubaix/schedule/order/search",
                null,
                params,
                new ParsedCallback<ScheduleOrderResponse>() {
                    @Override
                    public void onResult(int code, ScheduleOrderResponse response) {
                        // On success, the list inside response.data is shown. On failure, the
                        // empty view appears and the server's errorMsg is toasted.
                        if (response.success) {
                            showSearchResults(response.data.list);
                        } else {
                            showEmptyView();
                            ToastUtil.showActivityToast(ScheduleSearchActivity.this, response.errorMsg);
                        }
                    }

                    @Override
                    public void onRawResult(int code, String raw) {

                    }
                });
    }

    /**
     * After either helper runs, exactly one of the empty view and the result list is visible.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        resultList.setVisibility(View.GONE);
    }

    private void showResultList() {
        emptyView.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
    }
}
