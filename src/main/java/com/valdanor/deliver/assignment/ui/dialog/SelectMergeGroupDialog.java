/*
 * Lets the user pick one community from a searchable list as the merge target for the names given
 * to setSelectedNames, then posts the merge after a second confirmation. createView shows a
 * progress tip and asks CommunityPresenter to load. The presenter answers through
 * setCommunityList, which stores the list, filters it against the current query and hides the tip.
 * Each text change runs filterCommunities again, which sends the matches and the query to the
 * adapter. The confirm button reads the adapter's selection and opens a CommonConfirmDialog, and
 * only that dialog's confirm callback sends the request.
 */
package com.valdanor.deliver.assignment.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.efix.PatchInvoker;
import com.android.efix.h;
import com.android.efix.i;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.CommunityListAdapter;
import com.valdanor.deliver.assignment.adapter.CommunityListView;
import com.valdanor.deliver.assignment.entity.CommunityResponse;
import com.valdanor.deliver.assignment.viewmodel.CommunityPresenter;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.CommonConfirmDialog;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.Debounce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectMergeGroupDialog extends DeliverBaseDialog implements TextWatcher, View.OnClickListener, CommunityListView {
    // 热修复补丁重定向
    public static PatchInvoker patchRedirect;

    private EditText searchInput;
    private View searchHintView;
    private ImageView clearView;
    private ImageView searchIconView;
    private View cancelView;

    private RecyclerView listView;
    private CommunityListAdapter adapter;

    /**
     * The whole loaded list. Filtering builds new lists and leaves this one unchanged.
     */
    private List<CommunityResponse.Community> communities;
    private View emptyView;
    private Button confirmButton;
    /**
     * Names to merge away, used in the confirmation text and sent as the old names. The list is
     * empty until setSelectedNames replaces it.
     */
    private List<String> selectedNames;
    private CommunityPresenter viewModel;

    public SelectMergeGroupDialog() {
        if (h.a(this, patchRedirect, false, 741).a) {
            return;
        }
        communities = new ArrayList<>();
        selectedNames = new ArrayList<>();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        i result = h.a(new Object[]{inflater, container}, this, patchRedirect, false, 759);
        if (result.a) {
            return (View) result.b;
        }
        View root = inflater.inflate(R.layout.select_merge_group_dialog, container, false);
        searchHintView = root.findViewById(R.id.search_hint_view);
        searchIconView = root.findViewById(R.id.search_icon);
        // Starts with the placeholder showing, and the search icon and clear button hidden.
        SafeCollections.setVisibility(searchHintView, View.VISIBLE);
        SafeCollections.setVisibility(searchIconView, View.GONE);
        clearView = root.findViewById(R.id.clear_button);
        SafeCollections.setVisibility(clearView, View.GONE);
        clearView.setOnClickListener(this);
        searchInput = root.findViewById(R.id.search_input);
        searchInput.addTextChangedListener(this);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public PatchInvoker patchRedirect;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (h.a(new Object[]{v, Byte.valueOf(hasFocus ? (byte) 1 : (byte) 0)}, this, patchRedirect, false, 737).a) {
                    return;
                }
                // Goes back to the placeholder only when focus leaves an empty field. While
                // focused, or with text present, the icon and the EditText hint show instead.
                if (!hasFocus && TextUtils.isEmpty(searchInput.getText().toString())) {
                    SafeCollections.setVisibility(searchHintView, View.VISIBLE);
                    SafeCollections.setVisibility(searchIconView, View.GONE);
                    searchInput.setHint("");
                } else {
                    SafeCollections.setVisibility(searchHintView, View.GONE);
                    SafeCollections.setVisibility(searchIconView, View.VISIBLE);
                    searchInput.setHint("请输入小区名称");
                }
                updateClearIcon(hasFocus);
                if (hasFocus) {
                    // The keyboard is requested each time the field gains focus.
                    Safe.ifPresent((BaseActivity)getActivity(), activity -> showKeyboard(activity));
                }
            }

            private void showKeyboard(BaseActivity activity) {
                if (h.a(new Object[]{activity}, this, patchRedirect, false, 745).a) {
                    return;
                }
                activity.showKeyboard(getActivity(), searchInput);
            }
        });
        cancelView = root.findViewById(R.id.cancel_button);
        cancelView.setOnClickListener(this);
        adapter = new CommunityListAdapter();

        listView = root.findViewById(R.id.community_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);

        // The list height is 80% of the display height minus 184 dp. Example: on a 2000 px display
        // where 184 dp is 552 px, it is 1600 - 552 = 1048 px. When the height reads 0 or less, the
        // layout keeps its own height.
        if (ScreenUtil.getDisplayHeight() > 0) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.height = (int) (ScreenUtil.getDisplayHeight() * 0.8) - ScreenUtil.dip2px(184);
            listView.setLayoutParams(layoutParams);
        }

        viewModel = new CommunityPresenter();
        // The tip shows before loading starts, and setCommunityList hides it when the data
        // arrives.
        Safe.ifPresent((BaseActivity)getActivity(), activity -> showTip(activity));
        viewModel.loadCommunityList(getActivity(), this);

        emptyView = root.findViewById(R.id.empty_view);
        confirmButton = (Button) root.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);
        return root;
    }

    private static void showTip(BaseActivity activity) {
        if (h.a(new Object[]{activity}, null, patchRedirect, true, 801).a) {
            return;
        }

        activity.showTipWithOptions("", true, new String[] { ProgressStyle.BLACK.styleName });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        i result = h.a(new Object[]{savedInstanceState}, this, patchRedirect, false, 768);
        if (result.a) {
            return (Dialog) result.b;
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // Pan mode shifts the window so the focused search box stays above the keyboard. The
            // window is not resized, so the list keeps its computed height.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return dialog;
    }

    @Override
    public void setCommunityList(List<CommunityResponse.Community> communities) {
        if (h.a(new Object[]{communities}, this, patchRedirect, false, 770).a) {
            return;
        }

        // The presenter's list is kept by reference.
        this.communities = communities;
        // Applies any query the user has already typed. An empty query shows the full list.
        filterCommunities();
        Safe.ifPresent((BaseActivity)getActivity(), activity -> activity.hideTip());
    }

    public void setSelectedNames(List<String> selectedNames) {
        this.selectedNames = selectedNames;
    }

    private void filterCommunities() {
        if (h.a(this, patchRedirect, false, 772).a) {
            return;
        }

        PLog.i("SelectMergeGroupDialog", "doSearch: " + searchInput.getText().toString());

        // 输入为空时，显示全部小区列表
        if (TextUtils.isEmpty(searchInput.getText().toString())) {
            showCommunities(communities, "");
            return;
        }
        List<CommunityResponse.Community> maybeTargetCommunities = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(communities);
        while (iterator.hasNext()) {
            CommunityResponse.Community community = (CommunityResponse.Community) iterator.next();
            // A case-sensitive substring test of the name against the query, and an entry with an
            // empty name never matches. Example: the query "Park" keeps "North Park" but not
            // "north park".
            if (!TextUtils.isEmpty(community.communityName)
                    && !TextUtils.isEmpty(searchInput.getText())
                    && community.communityName.contains(searchInput.getText())) {
                maybeTargetCommunities.add(community);
            }
        }
        // The query goes to the adapter along with the matches. The empty-query path passes an
        // empty keyword instead.
        showCommunities(maybeTargetCommunities, searchInput.getText().toString());
    }

    private void showCommunities(List<CommunityResponse.Community> maybeTargetCommunities, String keyword) {
        if (h.a(new Object[]{maybeTargetCommunities, keyword}, this, patchRedirect, false, 779).a) {
            return;
        }
        // The empty view follows the shown list, so a query with no matches, or an empty load,
        // shows it.
        if (SafeCollections.size(maybeTargetCommunities) == 0) {
            SafeCollections.setVisibility(emptyView, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(emptyView, View.GONE);
        }
        adapter.setCommunities(maybeTargetCommunities, keyword);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (h.a(new Object[]{s, Integer.valueOf(start), Integer.valueOf(before), Integer.valueOf(count)}, this,
                patchRedirect, false, 783).a) {
            return;
        }

        // The list is filtered again on every edit. The clear icon is updated afterwards in
        // afterTextChanged.
        filterCommunities();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (h.a(new Object[]{s}, this, patchRedirect, false, 784).a) {
            return;
        }

        updateClearIcon(searchInput.isFocused());

    }

    private void updateClearIcon(boolean hasFocus) {
        if (h.a(new Object[]{Byte.valueOf(hasFocus ? (byte) 1 : (byte) 0)}, this, patchRedirect, false, 791).a) {
            return;
        }

        // The clear button shows only while the field is focused and holds text.
        if (hasFocus && !TextUtils.isEmpty(searchInput.getText().toString())) {
            SafeCollections.setVisibility(clearView, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(clearView, View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (h.a(new Object[]{v}, this, patchRedirect, false, 798).a) {
            return;
        }

        // Taps that Debounce reports as rapid are ignored.
        if (Debounce.isRapidClick()) {
            return;
        }

        if (v.getId() == R.id.confirm_button) {
            // The selection lives in the adapter. With none, a toast asks for a community and
            // nothing else happens.
            String selectedName = adapter.getSelectedName();
            if (TextUtils.isEmpty(selectedName)) {
                ToastUtil.showTextInContext(getContext(), "请选择小区");
                return;
            }
            // Example: selectedNames [A, B] and target C give 确认将A、B移动至C吗？.
            String confirmMessage = "确认将" + String.join("、", selectedNames) + "移动至" + selectedName + "吗？";
            CommonConfirmDialog dialog = new CommonConfirmDialog();
            // setTexts takes the cancel text before the confirm text.
            dialog.setTexts(confirmMessage, "", "取消", "确认");
            dialog.setButtonListener(new CommonConfirmDialog.ButtonCallback() {
                public PatchInvoker patchRedirect;

                @Override
                public boolean onConfirm() {
                    i result = h.a(this, patchRedirect, false, 730);
                    if (result.a) {
                        return (Boolean) result.b;
                    }
                    // The request carries the merge action, the old names list and the new name.
                    // It is built only when the user confirms the second dialog.
                    Map<String, Object> params = new HashMap<>();
                    SafeCollections.put(params, "action", "merge");
                    SafeCollections.put(params, "old_community_name_list", selectedNames);
                    SafeCollections.put(params, "new_community_name", selectedName);
                    PLog.i("SelectMergeGroupDialog", "params: " + params);
                    HttpUtils.postJsonObject("/api/logistics_roubaix/task/community/name", "", params, new EntityCallback<BaseHttpEntity>() {
                        public PatchInvoker patchRedirect;

                        @Override
                        public void onSuccess(BaseHttpEntity entity) {
                            if (h.a(new Object[]{entity}, this, patchRedirect, false, 721).a) {
                                return;
                            }

                            // On success a toast shows, this dialog closes, and a message is sent
                            // through MessageCenter so that receivers of that message name can
                            // react.
                            ToastUtil.showTextInContext(getContext(), "合并成功");
                            dismissAllowingStateLoss();
                            // 广播合并成功消息
                            Message2 message2 = new Message2("merge_community_success_msg");
                            MessageCenter.getInstance().send(message2);
                        }

                        @Override
                        public void onError(BaseHttpEntity entity) {
                            if (h.a(new Object[]{entity}, this, patchRedirect, false, 728).a) {
                                return;
                            }

                            // Error entities show their errorMsg, and a null entity shows nothing.
                            if (entity != null) {
                                ToastUtil.showTextInContext(getContext(), entity.errorMsg);
                            }
                        }

                        @Override
                        public void onRawData(int code, String data) {
                            if (h.a(new Object[]{Integer.valueOf(code), data}, this, patchRedirect, false, 732).a) {
                                return;
                            }

                            // The raw data is shown as is, and the code is not used.
                            ToastUtil.showTextInContext(getContext(), data);
                        }
                    });
                    // Returns right after posting, without waiting for the response.
                    return true;
                }

                @Override
                public boolean onCancel() {
                    return true;
                }
            });
            dialog.show(getFragmentManager(), "ensure_merge_group_dialog");
        } else if (v.getId() == R.id.cancel_button) {
            // Cancel closes the dialog without sending anything.
            dismissAllowingStateLoss();
        } else if (v.getId() == R.id.clear_button) {
            // Clearing fires onTextChanged, which shows the full list again, and afterTextChanged,
            // which hides the clear button.
            searchInput.getText().clear();
        }
    }
}
