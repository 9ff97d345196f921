/*
 * Runs a task search screen: the user picks a search type from a popup, types a query and pages
 * through matching tasks fetched by a JSON POST. The shared AssignmentViewModel holds the search
 * type, the page counters and the accumulated task list; the adapter only mirrors that list. A
 * search click starts a refresh at page one, and each load-more callback asks for the page after
 * the last one that came back with data. A perpetual one-second timer posts to the view model's
 * status LiveData, and a dismissible tip banner is controlled by a persisted preference flag.
 */
package com.valdanor.deliver.assignment.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.SearchTypeAdapter;
import com.valdanor.deliver.assignment.adapter2.TaskCardViewBinder;
import com.valdanor.deliver.assignment.constant.SearchType;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.Debounce;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSearchActivity extends BaseActivity implements View.OnClickListener, LoadMoreAdapter.OnLoadMoreListener {

    private ImageView backButton;
    private EditText searchInput;
    private LinearLayout searchTypeContainer;
    private TextView searchTypeText;
    private ImageView searchTypeArrow;
    private TextView searchButton;
    private RecyclerView resultList;

    private AssignmentViewModel viewModel;
    private LoadMoreAdapter resultAdapter;
    private LinearLayout popupAnchor;
    private LinearLayout tipLayout;
    private ImageView tipCloseIcon;
    private TextView tipConfirmText;
    /**
     * Ticks once per second for the lifetime of the screen; it is started in initData and must be
     * cancelled in onDestroy or it keeps posting to the view model.
     */
    private CountDownTimer refreshTimer;

    @Override
    public int getLayoutId() {
        return R.layout.activity_task_search;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // The back button is handed to the base class as the view that receives status bar
        // padding.
        return R.id.iv_back;
    }

    @Override
    public void initViews() {
        searchInput = findViewById(R.id.et_search);
        searchTypeContainer = findViewById(R.id.ll_search_type);
        searchTypeText = findViewById(R.id.tv_search_type);
        searchTypeArrow = findViewById(R.id.iv_arrow);
        searchButton = findViewById(R.id.tv_search);
        resultList = findViewById(R.id.rv_result);
        backButton = findViewById(R.id.iv_back);
        popupAnchor=findViewById(R.id.ll_search_btn);
        tipLayout=findViewById(R.id.ll_tip);
        tipCloseIcon=findViewById(R.id.iv_close);
        tipConfirmText=findViewById(R.id.tv_confirm);
    }

    @Override
    public void initData() {
        super.initData();

        backButton.setOnClickListener(this);
        searchTypeContainer.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        tipCloseIcon.setOnClickListener(this);
        tipConfirmText.setOnClickListener(this);

        // The same view model instance is passed to the card binder, so cards and this screen
        // share one state.
        viewModel = ViewModelProviders.of(this).get(AssignmentViewModel.class);
        resultAdapter = new LoadMoreAdapter();
        resultAdapter.setLoadMoreListener(this);
        resultAdapter.register(TaskListResponse.TaskInfo.class, new TaskCardViewBinder(viewModel));

        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultList.setAdapter(resultAdapter);
        resultAdapter.attachRecyclerView(resultList);
        // Applies the current search type's label, hint and input type before any popup has been
        // opened, and schedules the keyboard.
        switchSearchTypeUi(true);


        // 每秒推送一次状态刷新，到期后重新计时
        refreshTimer = new CountDownTimer(24 * 3600 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                viewModel.statusLiveData.postValue(1);
            }

            @Override
            public void onFinish() {
                refreshTimer.start();
            }
        };
        refreshTimer.start();
        //初始化提示消息
        if(UserPrefs.isShowSupportPick()){
            tipLayout.setVisibility(View.VISIBLE);
        }else {
            tipLayout.setVisibility(View.GONE);

        }
    }

    @Override
    public void onClick(View v) {
        // One debounce check covers every clickable view here, so a second tap in quick succession
        // on any of them is ignored.
        if (Debounce.isRapidClick()) return;
        if (v.getId() == R.id.iv_back) {
            TaskSearchActivity.this.onBackPressed();
        } else if (v.getId() == R.id.ll_search_type) {
            showSearchTypeWindow();
        } else if (v.getId() == R.id.tv_search) {
            // An empty query is rejected with a toast and no request is sent.
            if (TextUtils.isEmpty(searchInput.getText())) {
                ToastUtil.showActivityToast(this, "搜索内容不能为空");
            } else {
                // A new search always restarts paging from page one.
                loadTasks(true);
                searchInput.clearFocus();
            }
        }else if(v.getId()==R.id.iv_close || v.getId()==R.id.tv_confirm){
            tipLayout.setVisibility(View.GONE);
            // Persisting false means initData hides the tip on every later visit.
            UserPrefs.setShowSupportPick(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested first so the delayed keyboard request targets the search field.
        searchInput.requestFocus();
        searchInput.postDelayed(() -> showKeyboard(), 100);
    }

    private void showKeyboard() {
        showKeyboard(this, searchInput);
    }

    @Override
    public void onLoadMore() {
        loadTasks(false);
    }

    private void showSearchTypeWindow() {
        // Hides the keyboard and switches the label colour and arrow to the open state while the
        // popup is up.
        switchSearchTypeUi(false);
        View view = getLayoutInflater().inflate(R.layout.popup_window_search_type, null);
        RecyclerView recyclerView = view.findViewById(R.id.rv_type);
        SearchTypeAdapter adapter = new SearchTypeAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        PopupWindow window = new PopupWindow(view);
        adapter.setListener(() -> dismissSwitchTypeWindow(window));

        // Measuring with UNSPECIFIED specs gives the popup content its natural size; 5 dp of width
        // and 3 dp of height are then added before the size is fixed.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        int height = view.getMeasuredHeight();
        int width = view.getMeasuredWidth();
        window.setWidth(width + ScreenUtil.dip2px(5));
        window.setHeight(height + ScreenUtil.dip2px(3));
        window.setFocusable(true);
        SensitiveApiGuard.showAsDropDownSafe(window,popupAnchor, ScreenUtil.dip2px(16), ScreenUtil.dip2px(8));
        // Whatever closes the popup, this restores the closed-state colour and arrow and re-reads
        // the view model's search type, so the label, hint and input type match the type held
        // after the choice.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                switchSearchTypeUi(true);
            }
        });
    }

    /**
     * Dismissing fires the dismiss listener, which already schedules a keyboard request; a second
     * one is scheduled here, also after 100 ms.
     */
    private void dismissSwitchTypeWindow(PopupWindow window) {
        window.dismiss();
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "TaskSearchActivity#showSwitchTypeWindow", () -> showKeyboardAfterType(), 100);
    }

    private void showKeyboardAfterType() {
        showKeyboard(this, searchInput);
    }

    /**
     * Passing true gives the grey label and down arrow with a delayed keyboard request, while
     * false gives the dark label and up arrow with the keyboard hidden.
     */
    private void switchSearchTypeUi(boolean show) {
        if (show) {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "TaskSearchActivity#switchSearchTypeUI", () -> showSearchKeyboard(), 100);
        } else {
            hideKeyboard(this, searchInput);
        }
        searchTypeText.setTextColor(getResources().getColor(show ? R.color.color_807979 : R.color.black_2C1F20));
        searchTypeArrow.setImageResource(show ? R.drawable.down_arrow : R.drawable.up_arrow);
        SafeCollections.setText(searchTypeText, viewModel.getSearchType().label);

        // PHONE and PICK get numeric input and the other three types get plain text; a code
        // matching none of the five leaves the hint and input type unchanged.
        if (viewModel.getSearchType().code == SearchType.PHONE.code) {
            searchInput.setHint(R.string.phone_input_hint);
            searchInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        } else if (viewModel.getSearchType().code == SearchType.EXPRESS.code) {
            searchInput.setHint(R.string.express_input_hint);
            searchInput.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        } else if (viewModel.getSearchType().code == SearchType.NAME.code) {
            searchInput.setHint(R.string.name_input_hint);
            searchInput.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        } else if (viewModel.getSearchType().code == SearchType.MAILING.code) {
            searchInput.setHint(R.string.send_input_hint);
            searchInput.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        } else if (viewModel.getSearchType().code == SearchType.PICK.code) {
            searchInput.setHint(R.string.pick_input_hint);
            searchInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        }
    }

    private void showSearchKeyboard() {
        showKeyboard(this, searchInput);
    }

    private void loadTasks(boolean refresh) {
        // Only a refresh resets the page; a load-more reuses the page number advanced by the last
        // successful response.
        if (refresh) {
            viewModel.pageNumber = 1;
        }
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("search_field", viewModel.buildSearchParams(searchInput.getText().toString()));
            bodyJson.put("page_no", viewModel.pageNumber);
            bodyJson.put("page_size", viewModel.pageSize);
        } catch (JSONException ignore) {
        }
        showTipWithOptions("加载中", true, new String[]{ProgressStyle.BLACK.styleName});
        HttpUtils.postJsonBody("/api/logistics_roubaix/task/query", null, bodyJson.toString(), new EntityCallback<TaskListResponse>() {
            @Override
            public void onSuccess(TaskListResponse entity) {
                super.onSuccess(entity);
                TaskListResponse.TaskListData data = entity.data;
                boolean showData;
                if (data == null) {
                    data = new TaskListResponse.TaskListData();
                    // With no data, a refresh turns load-more off, while a failed load-more leaves
                    // it on so scrolling can retry the same page.
                    data.hasNextPage = !refresh;
                    data.setTaskList(null);
                    showData = false;
                } else {
                    // Advancing only when data arrives keeps page_no pointing at the next unseen
                    // page: a refresh sends 1, success makes it 2, and the next load-more sends 2.
                    viewModel.pageNumber += 1;
                    showData = true;
                }
                showTaskPage(data, refresh, showData);
            }

            @Override
            public void onError(TaskListResponse entity) {
                super.onError(entity);
                // Errors build the same empty page as a null response, so the list and load-more
                // state follow the refresh and load-more rules above.
                TaskListResponse.TaskListData data = new TaskListResponse.TaskListData();
                data.hasNextPage = !refresh;
                data.setTaskList(null);
                showTaskPage(data, refresh, false);
                if (entity != null && !TextUtils.isEmpty(entity.errorMsg)) {
                    ToastUtil.showActivityToast(TaskSearchActivity.this, entity.errorMsg);
                }
            }

            @Override
            public void onRawData(int code, String message) {
                super.onRawData(code, message);
                // Raw-data responses are treated like errors, but no message is shown.
                TaskListResponse.TaskListData data = new TaskListResponse.TaskListData();
                data.hasNextPage = !refresh;
                data.setTaskList(null);
                showTaskPage(data, refresh, false);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Runs after every outcome, so the loading tip set before the request is always
                // hidden.
                hideTip();
                hideKeyboard(TaskSearchActivity.this, searchInput);
                if (refresh) {
                    resultList.scrollToPosition(0);
                }
            }
        });
    }

    private void showTaskPage(TaskListResponse.TaskListData data, boolean refresh, boolean showData) {
        // The view model merges the new tasks into its own list and returns an int array whose
        // first element is the insert start and whose second is the count, as used for the range
        // notification below.
        int[] ranges = viewModel.loadTasks(data.getTaskList(), refresh);
        resultAdapter.setItems(viewModel.getTaskList());
        if (refresh) {
            // A refresh replaces the whole list, so a full change notification is used instead of
            // a range insert.
            resultAdapter.notifyDataSetChanged();
        } else {
            resultAdapter.notifyItemRangeInserted(SafeCollections.get(ranges, 0), SafeCollections.get(ranges, 1));
        }
        // finishLoading receives false whenever no data was shown, and load-more is then enabled
        // only if hasNextPage allows it.
        resultAdapter.finishLoading(showData);
        resultAdapter.setLoadMoreEnabled(data.hasNextPage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the self-restarting timer; without it, ticks would continue after the
        // screen is gone.
        refreshTimer.cancel();
    }
}
