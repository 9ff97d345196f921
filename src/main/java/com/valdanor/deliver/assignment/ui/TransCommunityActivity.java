/*
 * Lets the user move chosen delivery packages from one community group to another and send that
 * change to the server. handleIntent stores the clicked task, the group name and the group total,
 * and initClickedTask uses these fields to seed the list, so it shows the clicked task only if
 * handleIntent ran first. The add-packages dialog and the initial task both feed
 * onPackagesSelected, which refreshes the adapter, the count label and the expand state.
 * Submitting, or a result with code 10, goes through transferCommunity, which posts the task ids
 * and then broadcasts a success message and finishes.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.TaskListAdapter;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.entity.BatchResultResponse;
import com.valdanor.deliver.service.location.LocationPermissionHelper;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransCommunityActivity extends BaseActivity implements View.OnClickListener,
        AddPackagesDialog.PackageSelectListener, MessageReceiver {

    public TransCommunityActivity() {
    }

    private TextView communityNameView;
    private TextView selectedCountView;
    private FrameLayout expandContainer;
    private RecyclerView packageListView;
    private ImageView expandArrow;
    private TextView expandLabel;
    private Button submitButton;
    private TextView addPackagesButton;
    private TaskListAdapter packageAdapter;
    private ChoiceCommunityContainer communityContainer;
    private TaskListResponse.TaskInfo taskInfo;
    /**
     * Starts empty, but handleIntent overwrites it with the intent extra, which may be null when
     * the extra is absent; it is both the label text and the old community name in the request.
     */
    private String groupName = "";
    /**
     * Static, so it is shared by every instance and readable from outside; it defaults to 0 when
     * the intent has no group_total and is only the denominator of the count label.
     */
    public static int groupTotal;
    /**
     * Only matters when more than two packages are listed; updateExpandView resets it to false at
     * two or fewer, so a list that grows again starts collapsed.
     */
    boolean expanded = false;
    /**
     * Static and updated from location messages in onReceive; nothing in this class reads them.
     */
    public static double latitude, longitude;

    @Override
    public void initViews() {
        addPackagesButton = findViewById(R.id.btn_add_packages);
        communityNameView = findViewById(R.id.tv_community_name);
        packageListView = findViewById(R.id.rv_selected_packages);
        selectedCountView = findViewById(R.id.tv_selected_count);
        packageAdapter = new TaskListAdapter();
        packageListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        packageListView.setAdapter(packageAdapter);
        expandContainer = findViewById(R.id.fl_expand_container);
        communityContainer = findViewById(R.id.choice_community_container);
        submitButton = findViewById(R.id.btn_primary);
        expandArrow = findViewById(R.id.iv_expand_arrow);
        expandLabel = findViewById(R.id.tv_expand_label);
    }

    @Override
    public void initData() {
        super.initData();
        addPackagesButton.setOnClickListener(this);
        expandContainer.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        expandArrow.setOnClickListener(this);
        // Location is started before the location message type is registered, so updates reach
        // onReceive once registration completes.
        LocationPermissionHelper.startLocationWithPermission();
        registerMessageTypes(Arrays.asList("message_location"));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Runs last so that all views and listeners are already bound when the first task is
        // shown.
        initClickedTask();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (intent != null) {
            taskInfo = getIntent().getParcelableExtra("task_info");
            groupName = getIntent().getStringExtra("group_name");
            groupTotal = getIntent().getIntExtra("group_total", 0);
        }
    }

    @Override
    public void onReceive(Message2 message) {
        super.onReceive(message);
        if (SafeCollections.safeEquals(message.name, (Object) "message_location")) {
            setLocation(message.payload.optDouble("lat"), message.payload.optDouble("lon"));
        }
    }

    public void setLocation(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    private void initClickedTask() {
        PLog.i("TransCommunityActivity", "initClickedTask task, taskId: " + (taskInfo == null ? "null" : taskInfo.taskId));
        SafeCollections.setText(communityNameView, groupName);
        if (taskInfo != null) {
            // The single clicked task becomes the initial selection through the same path the
            // dialog uses, so the count and expand state are refreshed too.
            onPackagesSelected(Arrays.asList(taskInfo));
        }
    }

    @Override
    public void onPackagesSelected(List<TaskListResponse.TaskInfo> packages) {
        // Replaces the whole list rather than appending; with 3 packages and groupTotal 10 the
        // label reads "已选包裹: 3/10" (selected packages 3 of 10).
        packageAdapter.setTasks(packages);
        SafeCollections.setText(selectedCountView, "已选包裹: " + packageAdapter.getItemCount() + "/" + groupTotal);
        updateExpandView();
    }

    private void transferSelectedCommunity() {
        String selectedCommunity = communityContainer.getSelectedCommunity();
        transferCommunity(selectedCommunity);
    }

    private void transferCommunity(String communityName) {
        // Packages are checked before the community, so an empty list and no community gives only
        // the "select packages" toast and sends nothing.
        if (SafeCollections.size(packageAdapter.getTasks()) == 0) {
            ToastUtil.showTextInContext((Context) this, "请选择包裹");
            return;
        }
        if (TextUtils.isEmpty((communityName))) {
            ToastUtil.showTextInContext((Context) this, "请选择小区");
            return;
        }

        // Only the task ids go to the server, in the adapter's order.
        List<Long> taskIdList = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(packageAdapter.getTasks());
        while (iterator.hasNext()) {
            taskIdList.add(((TaskListResponse.TaskInfo) iterator.next()).taskId);
        }

        // The old name is the group this screen was opened for and the new name is the chosen one;
        // the two come from different sources, so they can differ only through user choice.
        Map<String, Object> body = new HashMap<>();
        SafeCollections.put(body, "old_community_name", groupName);
        SafeCollections.put(body, "new_community_name", communityName);
        SafeCollections.put(body, "task_id_list", taskIdList);

        PLog.i("TransCommunityActivity", "requestCommunityTrans params: " + body);

        HttpUtils.postJsonObject("/api/logistics_roubaix/task/community",
                "CommunityTrans",
                body,
                new ActivityCallback<BatchResultResponse>(this) {

                    @Override
                    public void onSuccess(BatchResultResponse response) {
                        super.onSuccess(response);
                        // A null response is only logged; the screen stays open and nothing is
                        // broadcast.
                        if (response == null) {
                            PLog.e("TransCommunityActivity", "response is null");
                            return;
                        }
                        PLog.i("TransCommunityActivity", "requestCommunityTrans response code: "
                                + response.errorCode + ", errorMsg: " + response.errorMsg);
                        // Anything other than success with data, including errors, is only logged
                        // above, and the user stays on this screen to retry.
                        if (response.success && response.data != null) {
                            if (response.data.allSuccess) {
                                PLog.i("TransCommunityActivity", "CommunityTrans allSuccess");
                                ToastUtil.showTextInContext((Context) TransCommunityActivity.this, "更换成功");
                            } else {
                                // On partial failure the message shows only if both failedTaskList
                                // and failedDesc are present; either way the code below still
                                // broadcasts and finishes.
                                if (response.data.failedTaskList != null && !TextUtils.isEmpty(response.data.failedDesc)) {
                                    ToastUtil.showTextInContext((Context) TransCommunityActivity.this, response.data.failedDesc);
                                }
                            }

                            // This broadcast is sent after full or partial success, before
                            // finishing, so registered receivers can react to the change.
                            Message2 msg = new Message2("trans_community_success_msg");
                            MessageCenter.getInstance().send(msg);

                            TransCommunityActivity.this.finish();
                        }
                    }

                }
        );
    }

    @Override
    public void onClick(View v) {
        // Only these four ids are handled; other views routed here do nothing.
        if (v.getId() == R.id.btn_add_packages) {
            // The dialog gets the current selection and this activity as listener; its result
            // comes back through onPackagesSelected, which replaces the list.
            AddPackagesDialog dlg = new AddPackagesDialog();

            dlg.setData(groupName,
                    TransCommunityActivity.this,
                    packageAdapter.getTasks());

            dlg.show(
                    getSupportFragmentManager(),
                    "AddPackagesDialog"
            );
        } else if (v.getId() == R.id.fl_expand_container || v.getId() == R.id.iv_expand_arrow) {
            // The container and the arrow both toggle, so tapping either flips the same state.
            toggleExpand();
        }else if (v.getId() == R.id.btn_primary) {
            transferSelectedCommunity();
        }
    }

    private void updateExpandView() {
        // At two or fewer packages no toggle is needed and the list wraps its content; above two
        // the collapsed list is capped at 160dp (converted to pixels) and the expanded one wraps.
        if (SafeCollections.size(packageAdapter.getTasks()) <= 2) {
            expandContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = packageListView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            packageListView.setLayoutParams(params);
            expanded = false;
        } else {
            expandContainer.setVisibility(View.VISIBLE);
            if (expanded) {
                expandArrow.setImageResource(R.drawable.ic_up_arrow);
                SafeCollections.setText(expandLabel, "收起");
                ViewGroup.LayoutParams params = packageListView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                packageListView.setLayoutParams(params);
            } else {
                expandArrow.setImageResource(R.drawable.ic_down_arrow);
                SafeCollections.setText(expandLabel, "展开");
                ViewGroup.LayoutParams params = packageListView.getLayoutParams();
                params.height = ScreenUtil.dip2px(160.0f);
                packageListView.setLayoutParams(params);
            }
        }
    }

    /**
     * The icon, label and height are chosen for the new state from the old value, and the flag is
     * flipped only at the end; from collapsed it sets the up arrow, "收起" (collapse) and
     * wrap_content, then expanded becomes true.
     */
    private void toggleExpand() {
        if (expanded) {
            expandArrow.setImageResource(R.drawable.ic_down_arrow);
            SafeCollections.setText(expandLabel, "展开");
        } else {
            expandArrow.setImageResource(R.drawable.ic_up_arrow);
            SafeCollections.setText(expandLabel, "收起");
        }

        ViewGroup.LayoutParams params = packageListView.getLayoutParams();
        if (expanded) {
            params.height = ScreenUtil.dip2px(160.0f);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        packageListView.setLayoutParams(params);

        expanded = !expanded;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 10 carrying community_name starts the transfer directly, bypassing the
        // community container; transferCommunity still checks for packages and a non-empty name.
        if (resultCode == 10 && data != null) {
            String communityName = data.getStringExtra("community_name");
            PLog.i("TransCommunityActivity", "onActivityResult communityName: " + communityName);
            transferCommunity(communityName);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_trans_community;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // Placeholder view that the base class uses for status bar padding.
        return R.id.v_status_bar_placeholder;
    }
}
