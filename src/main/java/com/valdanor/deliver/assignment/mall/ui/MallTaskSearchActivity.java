/*
 * Searches mall tasks. The user picks a search type from a popup, enters a query and taps search,
 * and SearchPresenter delivers pages back through onDataResult and onRequestFinished. Results
 * render in a LoadMoreAdapter that binds TaskDetail items with MallTaskCardAdapter, and onLoadMore
 * requests the next page with the query saved at the last search tap. The keyboard is raised after
 * resume and after the type popup closes, and hidden while the popup is open and when a request
 * finishes. A self-restarting one-second ticker feeds the view model's countLiveData, and a
 * dismissible tip is shown according to a stored UserPrefs flag.
 */
package com.valdanor.deliver.assignment.mall.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.os.CountDownTimer;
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
import com.valdanor.deliver.assignment.constant.SearchType;
import com.valdanor.deliver.assignment.entity.TaskListResponse2;
import com.valdanor.deliver.assignment.mall.adapter.SearchTypeAdapter;
import com.valdanor.deliver.assignment.mall.aggcard2.MallTaskCardAdapter;
import com.valdanor.deliver.assignment.mall.presenter2.DataListener;
import com.valdanor.deliver.assignment.mall.presenter2.SearchPresenter;
import com.valdanor.deliver.assignment.mall.viewmodel.BaseMallViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.List;

public class MallTaskSearchActivity extends BaseActivity implements View.OnClickListener, DataListener, LoadMoreAdapter.OnLoadMoreListener {

    private ImageView backButton;
    private EditText searchInput;
    private LinearLayout anchorLayout;
    private LinearLayout searchTypeLayout;
    private TextView searchTypeText;
    private ImageView typeArrow;
    private TextView searchButton;
    private RecyclerView resultList;
    private BaseMallViewModel viewModel;
    private LoadMoreAdapter resultAdapter;
    private SearchPresenter presenter;
    private CountDownTimer refreshTimer;
    private LinearLayout tipLayout;
    private ImageView tipDismissIcon;
    private TextView tipDismissText;
    /**
     * Starts empty and changes only when a non-empty search is submitted, so the query for later
     * pages is fixed until the next search tap.
     */
    private String lastQuery = "";

    @Override
    public void initViews() {
        searchInput = findViewById(R.id.editText_searchInput);
        searchTypeLayout = findViewById(R.id.searchTypeLayout);
        searchTypeText = findViewById(R.id.searchTypeText);
        typeArrow = findViewById(R.id.typeArrow);
        searchButton = findViewById(R.id.searchButton);
        resultList = findViewById(R.id.list_taskResult);
        backButton = findViewById(R.id.back);
        anchorLayout = findViewById(R.id.anchorLayout);

        tipLayout = findViewById(R.id.supportPickTip);
        tipDismissIcon = findViewById(R.id.iconClose);
        tipDismissText = findViewById(R.id.tipTextClose);
    }

    @Override
    public void initData() {
        super.initData();

        // All five views share onClick, which branches on the view id.
        backButton.setOnClickListener(this);
        searchTypeLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        tipDismissIcon.setOnClickListener(this);
        tipDismissText.setOnClickListener(this);

        viewModel = ViewModelProviders.of(this).get(BaseMallViewModel.class);

        // Must be built before the updateSearchTypeUi call below, which reads
        // presenter.getSearchType().
        presenter = new SearchPresenter(this, this);

        resultAdapter = new LoadMoreAdapter();
        resultAdapter.setLoadMoreListener(this);
        // Cards get the same view model whose countLiveData the timer below posts to every second.
        resultAdapter.register(TaskListResponse2.TaskDetail.class, new MallTaskCardAdapter(viewModel));
        resultList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        resultList.setAdapter(resultAdapter);
        resultAdapter.attachRecyclerView(resultList);

        // true puts the type selector in its closed state: a delayed keyboard request, grey text,
        // a down arrow, and the hint and input type of the current search type.
        updateSearchTypeUi(true);

        // 24 hours at a 1000 ms interval gives about one countLiveData post per second, and
        // onFinish restarts it, so it ends only in onDestroy.
        refreshTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                viewModel.countLiveData.postValue(1);
            }

            @Override
            public void onFinish() {
                refreshTimer.start();
            }
        };
        refreshTimer.start();

        // Closing the tip stores false, so the tip stays hidden on later visits too.
        if (UserPrefs.isShowSupportPick()) {
            tipLayout.setVisibility(View.VISIBLE);
        } else {
            tipLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are ignored, so a double tap cannot fire two searches or open two
        // popups.
        if (Debounce.isRapidClick()) return;
        if (view.getId() == R.id.back) {
            onBackPressed();
        } else if (view.getId() == R.id.searchTypeLayout) {
            showSearchTypeWindow();
        } else if (view.getId() == R.id.searchButton) {
            // Only a zero-length input is rejected; text made only of spaces is still sent as a
            // query.
            if (TextUtils.isEmpty(searchInput.getText())) {
                ToastUtil.showActivityToast(this, "搜索内容不能为空");
            } else {
                // true starts from the first page. onLoadMore passes false with the same text,
                // so later edits do not change what the next page searches for.
                lastQuery = searchInput.getText().toString();
                presenter.searchTasks(true, lastQuery);
                searchInput.clearFocus();
            }
        } else if (view.getId() == R.id.iconClose || view.getId() == R.id.tipTextClose) {
            // 隐藏提示，不再提示
            tipLayout.setVisibility(View.GONE);
            UserPrefs.setShowSupportPick(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchInput.requestFocus();
        // Posted through the view's queue 100 ms later, so the keyboard request runs after
        // onResume has returned.
        searchInput.postDelayed(this::showKeyboardOnResume, 100L);
    }

    private void showKeyboardOnResume() {
        showKeyboard(this, searchInput);
    }

    @Override
    public void onLoadMore() {
        // false continues paging instead of starting over, using the saved lastQuery rather than
        // whatever the input holds now.
        presenter.searchTasks(false, lastQuery);
    }

    private void showSearchTypeWindow() {
        // false hides the keyboard, darkens the type text and flips the arrow up while the popup
        // is open.
        updateSearchTypeUi(false);

        View contentView = getLayoutInflater().inflate(R.layout.popup_window_search_type, null);
        RecyclerView list = contentView.findViewById(R.id.list_searchType);
        PopupWindow popupWindow = new PopupWindow(contentView);

        SearchTypeAdapter adapter = new SearchTypeAdapter(this, searchType -> onSearchTypeSelected(popupWindow, searchType));
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.setAdapter(adapter);

        // UNSPECIFIED specs let the content measure at its natural size. A PopupWindow built from
        // a content view alone has zero width and height, so the measured size plus 5 dp and 3 dp
        // sets it explicitly.
        int popListWith = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int popListHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(popListWith, popListHeight);
        int popHeight = contentView.getMeasuredHeight();

        popupWindow.setWidth(contentView.getMeasuredWidth() + ScreenUtil.dip2px(5));
        popupWindow.setHeight(popHeight + ScreenUtil.dip2px(3));
        popupWindow.setFocusable(true);
        // Drops below anchorLayout, shifted 16 dp right and 8 dp down.
        SensitiveApiGuard.showAsDropDownSafe(popupWindow, anchorLayout, ScreenUtil.dip2px(16), ScreenUtil.dip2px(8));
        // Both picking a type and dismissing without a pick end here, so the selector always
        // returns to its closed look.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateSearchTypeUi(true);
            }
        });
    }

    /**
     * 搜索类型切换监听
     */
    private void onSearchTypeSelected(PopupWindow popupWindow, SearchType searchType) {
        // The type is set before dismiss, so the dismiss listener's updateSearchTypeUi(true)
        // already shows the new type's name, hint and input type.
        presenter.setSearchType(searchType);
        popupWindow.dismiss();
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool,
                "TaskSearchActivity#showSwitchTypeWindow", this::showKeyboardAfterSwitch, 100L);
    }

    /**
     * 搜索类型切换后手动拉起输入法
     */
    private void showKeyboardAfterSwitch() {
        showKeyboard(this, searchInput);
    }

    private void updateSearchTypeUi(boolean showOrHide) {
        if (showOrHide) {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool,
                    "TaskSearchActivity#switchSearchTypeUI", this::showSearchKeyboard, 100L);
        } else {
            hideKeyboard(this, searchInput);
        }

        searchTypeText.setTextColor(getResources().getColor(showOrHide ? R.color.color_807979 : R.color.black_2C1F20));
        typeArrow.setImageResource(showOrHide ? R.drawable.down_arrow : R.drawable.up_arrow);

        SafeCalls.setText(searchTypeText, presenter.getSearchType().displayName);
        // Types are matched by their value field. A type matching none of these five keeps the
        // hint and input type that were set before.
        if (presenter.getSearchType().value == SearchType.PHONE.value) {
            searchInput.setHint(R.string.phone_input_hint);
            // Phone and pick searches get a numeric keyboard; the other types get a text keyboard.
            searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (presenter.getSearchType().value == SearchType.EXPRESS.value) {
            searchInput.setHint(R.string.mall_express_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (presenter.getSearchType().value == SearchType.NAME.value) {
            searchInput.setHint(R.string.name_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (presenter.getSearchType().value == SearchType.MAILING.value) {
            searchInput.setHint(R.string.mall_send_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (presenter.getSearchType().value == SearchType.PICK.value) {
            searchInput.setHint(R.string.pick_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    private void showSearchKeyboard() {
        showKeyboard(this, searchInput);
    }

    @Override
    public void onDataResult(boolean isRefresh, int[] range, List<Object> list, boolean noMore, boolean loadMoreEnabled) {
        // The whole list is always replaced. A refresh redraws everything, while a page load
        // reports only range as inserted, which is read as start then count.
        resultAdapter.setItems(list);

        if (isRefresh) {
            resultAdapter.notifyDataSetChanged();
        } else {
            // For example, a page of 10 arriving after 20 rows comes as range {20, 10} with a list
            // of 30 items.
            resultAdapter.notifyItemRangeInserted(SafeCalls.get(range, 0), SafeCalls.get(range, 1));
        }
        resultAdapter.finishLoading(noMore);
        // Load-more is ended first with the noMore state, then enabled or disabled for the next
        // page as the presenter decides.
        resultAdapter.setLoadMoreEnabled(loadMoreEnabled);
    }

    @Override
    public void onRequestFinished(boolean needScrollToTop) {
        hideKeyboard(this, searchInput);
        if (needScrollToTop) {
            // Only when the presenter asks for it; otherwise the list keeps its scroll position.
            resultList.scrollToPosition(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the endless ticker so it no longer posts to the view model after the screen is
        // destroyed.
        refreshTimer.cancel();
    }

    @Override
    public int getLayoutId() {
        return R.layout.mall_task_search;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // Status bar padding is applied to the back button view.
        return R.id.back;
    }
}
