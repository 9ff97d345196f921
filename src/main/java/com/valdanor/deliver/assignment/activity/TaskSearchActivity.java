/*
 * Search screen for delivery tasks: the user picks a search type from a popup, types a query and
 * submits, and the activity posts a paged JSON query whose results fill a load-more list.
 * AssignmentViewModel holds the shared state, namely the current search type, the page number and
 * size, and the accumulated task list, which updateTaskList pushes into the adapter. A search
 * resets paging to page 1 and each successful page advances it, while reaching the end of the list
 * asks for the next page through onLoadMore. The soft keyboard is shown or hidden around the popup
 * and the requests after short posted delays, and a countdown timer posts a tick to the view model
 * every second while the screen lives.
 */
package com.valdanor.deliver.assignment.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Rect;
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

import com.valdanor.deliver.assignment.R;
import com.valdanor.deliver.assignment.adapter.SearchTypeAdapter;
import com.valdanor.deliver.assignment.binder.TaskItemBinder;
import com.valdanor.deliver.assignment.constants.SearchType;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.ApiClient;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.foundation.uikit.widgets.loading.LoadingStyle;
import com.valdanor.pinduoduo.basekit.thread.MainThreadHandler.ThreadUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.Debounce;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSearchActivity extends BaseActivity implements View.OnClickListener, LoadMoreAdapter.OnLoadMoreListener {


    private ImageView backButton;
    private LinearLayout searchTypeLayout;
    private TextView searchButton;
    private TextView searchTypeText;
    private EditText searchInput;
    private RecyclerView taskList;
    private ImageView searchTypeArrow;
    private LinearLayout headerLayout;

    private LoadMoreAdapter taskAdapter;
    private AssignmentViewModel viewModel;
    private CountDownTimer refreshTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_search;
    }

    /**
     * Only looks views up; listeners, the adapter and the view model are set in initData, which
     * reads these fields and therefore needs this method to have run first.
     */
    @Override
    protected void initView() {
        searchInput = findViewById(R.id.et_search_bar);
        searchTypeLayout = findViewById(R.id.ll_search_type);
        searchTypeText = findViewById(R.id.tv_search_type);
        searchTypeArrow = findViewById(R.id.iv_arrow);
        searchButton = findViewById(R.id.tv_search);
        taskList = findViewById(R.id.rv_task_list);
        backButton = findViewById(R.id.iv_back);
        headerLayout = findViewById(R.id.head);

    }


    public void onClick(View v) {
        // Clicks that Debounce reports as rapid are dropped before any branch runs.
        if (Debounce.isRapidClick()) {
            return;
        }

        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_search_type) {
            showSearchTypePopup();
        } else if (v.getId() == R.id.tv_search) {
            // Empty input shows a toast and sends nothing; a non-empty query starts again from
            // page 1 and takes focus off the field.
            if (!TextUtils.isEmpty(searchInput.getText())) {
                loadTasks(true);
                searchInput.clearFocus();
            } else {
                ToastUtil.showToast(this, "搜索内容不能为空");
            }
        }
    }


    @Override
    protected int getBackButtonId() {
        return R.id.iv_back;
    }

    @Override
    protected void initData() {
        super.initData();
        backButton.setOnClickListener(this);
        searchTypeLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        viewModel = ViewModelProviders.of(this).get(AssignmentViewModel.class);
        taskAdapter = new LoadMoreAdapter();
        taskAdapter.setOnLoadMoreListener(this);
        taskAdapter.register(TaskListResponse.TaskInfo.class, new TaskItemBinder(viewModel));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        taskList.setLayoutManager(layoutManager);
        taskList.setAdapter(taskAdapter);
        taskList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each row gets a 16 dp margin on the left, right and top but none at the bottom,
                // so the gap between rows is the next row's top margin.
                outRect.left = ScreenUtil.dip2px(16);
                outRect.right = ScreenUtil.dip2px(16);
                outRect.top = ScreenUtil.dip2px(16);
            }
        });
        taskAdapter.attachRecyclerView(taskList);
        // Starts the search-type controls in their collapsed state, which also applies the hint
        // and input type for the view model's current search type and queues the keyboard.
        updateSearchTypeUi(true);

        // Ticks every 1000 ms for up to 24 hours (86,400,000 ms) and restarts itself on finish, so
        // ticks go on for as long as the screen lives; postValue delivers each tick to the
        // observers of timerTick.
        refreshTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                viewModel.timerTick.postValue(1);
            }

            @Override
            public void onFinish() {
                refreshTimer.start();
            }
        };
        refreshTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        searchInput.requestFocus();
        // The keyboard is requested 100 ms later, after focus has been taken, from a runnable
        // posted on the input view.
        searchInput.postDelayed(this::showKeyboardDelayed, 100L);
    }

    private void showKeyboardDelayed() {
        showSoftInput(this, searchInput);
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy, so the self-restarting timer stops posting ticks once
        // the screen is gone.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onLoadMore() {
        loadTasks(false);
    }

    private void showSearchTypePopup() {
        // Puts the controls into their open state: keyboard hidden, dark label and up arrow.
        updateSearchTypeUi(false);

        View contentView = getLayoutInflater().inflate(R.layout.popup_window_search_type, null);
        RecyclerView rv = (RecyclerView) contentView.findViewById(R.id.rv);
        SearchTypeAdapter adapter = new SearchTypeAdapter(this);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(adapter);
        PopupWindow window = new PopupWindow(contentView);
        adapter.setOnSelectListener(() -> dismissSearchTypePopup(window));

        // Measuring with UNSPECIFIED specs gives the list's natural size before the popup exists.
        // The window is then made 5 dp wider and 3 dp taller than that, and dropped below the
        // header 16 dp to the right and 8 dp down.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(w, h);
        int measuredHeight = contentView.getMeasuredHeight();

        window.setWidth(contentView.getMeasuredWidth() + ScreenUtil.dip2px(5));
        window.setHeight(measuredHeight + ScreenUtil.dip2px(3));
        window.setFocusable(true);
        int xOffsetPx = ScreenUtil.dip2px(16);
        int yOffsetPx = ScreenUtil.dip2px(8);
        window.showAsDropDown(headerLayout, xOffsetPx, yOffsetPx);

        // Every dismissal, whether or not it came from a selection, returns the controls to the
        // collapsed state and refreshes the label and input settings from the view model.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateSearchTypeUi(true);
            }
        });

    }

    private void dismissSearchTypePopup(PopupWindow window) {
        window.dismiss();
        // After a selection, the keyboard is brought back 100 ms after the popup closes.
        ThreadUtils.getMainHandler().postDelayed(this::showKeyboardAfterSelect, 100L);

    }

    private void showKeyboardAfterSelect() {
        showSoftInput(this, searchInput);
    }

    private void updateSearchTypeUi(boolean showKeyboard) {
        if (showKeyboard) {
            ThreadUtils.getMainHandler().postDelayed(this::showKeyboardAfterToggle, 100L);
        } else {
            hideSoftInput(this, searchInput);
        }

        searchTypeText.setTextColor(getResources().getColor(showKeyboard ? R.color.color_807979 : R.color.black_2C1F20));
        searchTypeArrow.setImageResource(showKeyboard ? R.drawable.down_arrow : R.drawable.up_arrow);
        searchTypeText.setText(viewModel.getCurrentSearchType().title);

        // Hint and input type follow the current search type: phone gets a numeric keyboard and
        // the other three types a text keyboard, while a type matching none of the four leaves
        // both unchanged.
        if (viewModel.getCurrentSearchType().type == SearchType.PHONE.type) {
            searchInput.setHint(R.string.phone_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (viewModel.getCurrentSearchType().type == SearchType.EXPRESS.type) {
            searchInput.setHint(R.string.express_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);

        } else if (viewModel.getCurrentSearchType().type == SearchType.NAME.type) {
            searchInput.setHint(R.string.name_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);

        } else if (viewModel.getCurrentSearchType().type == SearchType.MAILING.type) {
            searchInput.setHint(R.string.send_input_hint);
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    private void showKeyboardAfterToggle() {
        showSoftInput(this, searchInput);
    }

    private void loadTasks(boolean refresh) {
        // Only a refresh resets paging; a load-more request uses the page number left by the
        // previous success.
        if (refresh) {
            viewModel.pageNo = 1;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("search_field", viewModel.buildSearchField(searchInput.getText().toString()));
            body.put("page_no", viewModel.pageNo);
            body.put("page_size", viewModel.pageSize);

        } catch (JSONException e) {
        }

        showLoading("加载中", true, new String[]{LoadingStyle.BLACK.value});

        ApiClient.post("/api/logistics_roubaix/task/query", null, body.toString(), new HttpCallback() {
            @Override
            public void onFailure(BaseHttpEntity o) {
                onFailure((TaskListResponse) o);
            }

            @Override
            public void onSuccess(BaseHttpEntity o) {
                onSuccess((TaskListResponse) o);

            }

            public void onSuccess(TaskListResponse data) {
                super.onSuccess(data);

                boolean hasMore = true;
                // A success with no data is treated as an empty last result: hasMore becomes false
                // and an empty page is built so that updateTaskList still runs. With data, the
                // page number advances; for example, a search sends page 1 and leaves pageNo at 2
                // for the next onLoadMore.
                TaskListResponse.TaskListPage entity = data.data;
                if (entity == null) {
                    hasMore = false;

                    entity = new TaskListResponse.TaskListPage(); //防止空页面
                    entity.isEnd = !refresh;
                    entity.setList(null);
                } else {
                    viewModel.pageNo++;
                }
                updateTaskList(entity, refresh, hasMore);
            }

            public void onFailure(TaskListResponse error) {
                super.onFailure(error);
                TaskListResponse.TaskListPage entity = new TaskListResponse.TaskListPage();
                // Failure and error build the same empty page as a data-less success, with hasMore
                // false. isEnd comes out false for a refresh and true for a load-more, so a failed
                // second page marks the list as ended.
                entity.isEnd = !refresh;
                entity.setList(null);
                updateTaskList(entity, refresh, false);
            }

            @Override
            public void onError(int error_code, String error_msg) {
                super.onError(error_code, error_msg);
                TaskListResponse.TaskListPage entity = new TaskListResponse.TaskListPage();
                entity.isEnd = !refresh;
                entity.setList(null);
                updateTaskList(entity, refresh, false);
            }

            @Override
            public void onFinish() {
                super.onFinish();

                TaskSearchActivity.this.hideLoading();
                TaskSearchActivity.this.hideSoftInput(TaskSearchActivity.this, searchInput);
                if (refresh) {
                    taskList.scrollToPosition(0);
                }
            }
        });
    }


    private void updateTaskList(TaskListResponse.TaskListPage entity, boolean refresh, boolean hasMore) {
        // updateTasks returns the range passed to notifyItemRangeInserted, so range[0] is the
        // start position and range[1] the number of added rows; a refresh redraws the whole list
        // instead.
        int[] range = viewModel.updateTasks(entity.getList(), refresh);
        taskAdapter.setItems(viewModel.getTasks());
        if (refresh) {
            taskAdapter.notifyDataSetChanged();
        } else {
            taskAdapter.notifyItemRangeInserted(range[0], range[1]);
        }
        // Both flags reach the adapter only after the new rows have been set.
        taskAdapter.setHasMore(hasMore);
        taskAdapter.setLoadEnd(entity.isEnd);
    }
}
