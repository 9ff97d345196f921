/*
 * A bottom-anchored dialog for drilling down an organization hierarchy, one tab per level, and
 * handing the chosen sub-organization to a callback. setData must run before the view is built,
 * because onCreateView seeds the first tab from the preset result and dismisses the dialog when
 * that result is empty. Tapping an org outside search records it for the current tab, then
 * requests its children; those replace every deeper tab and open a new tab, and load-more pages
 * the current tab's parent org. Per-tab org lists, selections and paging state live in three maps
 * keyed by tab position, and a request sequence number drops outdated switch responses. A keyword
 * search replaces the list with hits and hides the tabs until the text is cleared.
 */
package com.valdanor.deliver.schedule.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.adapter.SelectedCompanyAdapter;
import com.valdanor.deliver.schedule.model.ScheduleReasonResponse;
import com.valdanor.deliver.schedule.model.SubOrgResponse;
import com.valdanor.deliver.schedule.model.SubOrgSearchResponse;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.widget.ProductListView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.deliver.layout.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择目标公司dialog
 */
public class SelectCompanyTargetDialog extends BaseFixDialog implements BaseLoadingListAdapter.LoadMoreListener {

    public static PatchInvoker patchHolder;

    /**
     * Built in onCreateView and shared by tab selection, search, clearing the text and every
     * network callback, so none of those may run before the view exists.
     */
    SelectedCompanyAdapter subOrgAdapter;
    TabLayout tabLayout;

    private EditText searchEdit;
    /**
     * True from a non-empty search until the search text is emptied; while true, tapping an org
     * only selects it, with no drill-down, and the adapter is told it is showing search results.
     */
    private boolean searching;
    private ProductListView orgListView;

    /**
     * Keyed by tab position; each list grows as pages are appended and is removed when a new
     * selection at a shallower tab cuts the deeper tabs away.
     */
    private HashMap<Integer, List<SubOrgResponse.SubOrg>> orgListCache = new HashMap<>(); // 已查询的数据，避免重复查询
    private OrgPageCache pageStates = new OrgPageCache(); // 分页缓存
    /**
     * Chosen org per tab position, passed to the adapter so it can mark it; entries for deeper
     * tabs are removed whenever a switch request comes back.
     */
    private HashMap<Integer, SubOrgResponse.SubOrg> selectedOrgs = new HashMap<>();
    int currentPosition = 0; // Tab页位置
    /**
     * Last tapped org from any tab or from search hits, seeded with the first preset org; this is
     * what confirm delivers.
     */
    private SubOrgResponse.SubOrg selectedOrg;
    private TextView confirmText;
    /**
     * Set through setData; confirm calls it directly, so it has to be assigned before the user can
     * tap confirm.
     */
    Consumer2<SubOrgResponse.SubOrg> resultCallback;
    private SubOrgResponse.SubOrgResult presetResult;
    private ScheduleReasonResponse.CurrentOrgInfo currentOrgInfo;
    /**
     * Incremented only by switch requests; each request captures its value, and switch responses
     * carrying an older value are ignored.
     */
    private int subOrgRequestSeq; // 最新的切换机构请求序号

    public SelectCompanyTargetDialog() {
        if (PatchProxy.proxy(this, patchHolder, false, 2189).isSupported) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // A supported PatchProxy result replaces the whole view construction and is returned as
        // the view.
        PatchResult patchResult = PatchProxy.proxy(new Object[]{inflater, container}, this, patchHolder, false, 2196);
        if (patchResult.isSupported) {
            return (View) patchResult.result;
        }
        View mainView = inflater.inflate(R.layout.select_company_target_dialog_layout, container, false);
        tabLayout = mainView.findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.black_80), getResources().getColor(R.color.color_564C4D));
        tabLayout.setIndicatorWidthWrapContent(true);

        mainView.findViewById(R.id.search_edit_right_text).setOnClickListener(this::onSearchClick);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorHeight(ScreenUtil.dip2px(2.0f));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (PatchProxy.proxy(new Object[]{tab}, this, patchHolder, false, 2198).isSupported) {
                    return;
                }
                // Switching tabs makes no network call; it redraws from the cache, that tab's
                // selection and its stored hasMore flag.
                currentPosition = tab.getPosition();
                // getOrgListAt gives an unstored empty list for a position with no cache, so such
                // a tab shows an empty list.
                subOrgAdapter.updateData(getOrgListAt(tab.getPosition()), SafeCollections.get(selectedOrgs, currentPosition), searching, pageStates.getPageState(currentPosition).hasMore,"tabSelect");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        confirmText = mainView.findViewById(R.id.confirm_select);
        confirmText.setOnClickListener(this::onConfirmClick);

        // Each tap on an adapter row goes to selectOrg.
        subOrgAdapter = new SelectedCompanyAdapter(mainView.getContext(), this::selectOrg);
        subOrgAdapter.setLoadMoreListener(this);
        // 列表首次渲染
        if (presetResult != null && presetResult.sub_org_list != null && SafeCollections.size(presetResult.sub_org_list) > 0 ) {
            TabLayout.Tab add = tabLayout.newTab();
            add.setTag(presetResult.sub_org_type_desc);
            add.setText("  " + presetResult.sub_org_type_desc + "  ");
            tabLayout.addTab(add);
            add.select();
            List<SubOrgResponse.SubOrg> cacheOrgInfoList = getOrgListAt(currentPosition);
            // The list from getOrgListAt may be new and unstored, so it is put back into the
            // cache; later pages then append to this same list.
            cacheOrgInfoList.addAll(presetResult.sub_org_list);
            SafeCollections.put(orgListCache, currentPosition, cacheOrgInfoList);
            SafeCollections.put(selectedOrgs, currentPosition, SafeCollections.get(cacheOrgInfoList,0));
            selectedOrg = SafeCollections.get(cacheOrgInfoList, 0);
            PLog.i("SelectCompanyTargetDialog", "init CacheOrgInfoList.size: " + SafeCollections.size(cacheOrgInfoList) + ", currentPosition: " + currentPosition + ", hasmore: " + presetResult.has_more);
            // The initial hasMore comes from the preset result, not from pageStates.
            subOrgAdapter.updateData(cacheOrgInfoList, SafeCollections.get(selectedOrgs, currentPosition), searching, presetResult.has_more,"init");
        } else {
            PLog.e("SelectCompanyTargetDialog", "preSubOrgResult is null, exit");
            // The dialog dismisses itself, but the rest of this method still runs and returns the
            // view.
            dismissAllowingStateLoss();
        }
        searchEdit = mainView.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (PatchProxy.proxy(new Object[]{s}, this, patchHolder, false, 2224).isSupported) {
                    return;
                }
                // Emptying the text ends search mode. Tabs reappear and the current tab's cached
                // list is shown with no highlighted row, while selectedOrg keeps its last value.
                if (TextUtils.isEmpty(s)) {
                    searching = false;
                    tabLayout.setVisibility(View.VISIBLE);
                    subOrgAdapter.updateData(getOrgListAt(currentPosition), null, searching, pageStates.getPageState(currentPosition).hasMore,"resetSearchText");
                }
            }
        });

        orgListView = mainView.findViewById(R.id.product_list_view);
        orgListView.setLayoutManager(new LinearLayoutManager(mainView.getContext(), LinearLayoutManager.VERTICAL, false));
        orgListView.setAdapter(subOrgAdapter);
        orgListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (PatchProxy.proxy(new Object[]{outRect, view, parent, state}, this, patchHolder, false, 2217).isSupported) {
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
                // Puts a 16dp gap above every row, including the first.
                outRect.top = ScreenUtil.dip2px(16.0f);
            }
        });
        mainView.findViewById(R.id.iv_close_select_company).setOnClickListener(this::onCloseClick);
        return mainView;
    }

    /**
     * 点击搜索按钮
     */
    private void onSearchClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, patchHolder, false, 2232).isSupported) {
            return;
        }
        // The keyword is trimmed, so input of only spaces counts as empty and triggers no search.
        String keyword = SafeCollections.trim(searchEdit.getText().toString());
        if (!TextUtils.isEmpty(keyword)) {
            // The flag is set before the request goes out, so taps made while waiting already
            // count as search selections.
            searching = true;
            HashMap<String, Object> params = new HashMap<>();
            SafeCollections.put(params, "keyword", keyword);
            // Parent org fields are sent only when setData supplied currentOrgInfo; otherwise the
            // search carries just the keyword.
            if (currentOrgInfo != null) {
                SafeCollections.put(params, "parent_org_code", currentOrgInfo.org_code);
                SafeCollections.put(params, "parent_org_id", currentOrgInfo.org_id);
                SafeCollections.put(params, "parent_org_type", currentOrgInfo.org_type);
                SafeCollections.put(params, "ship_id", currentOrgInfo.ship_id);
            }
            PLog.i("SelectCompanyTargetDialog", "search params: " + params);
            HttpUtils.postJsonObject("/api/logistics_roubaix/org/all_sub/search", null, params, new ParsedCallback<SubOrgSearchResponse>() {
                @Override
                public void onResult(int responseCode, SubOrgSearchResponse subOrgSearchResponse) {
                    if (PatchProxy.proxy(new Object[]{responseCode, subOrgSearchResponse}, this, patchHolder, false, 2205).isSupported) {
                        return;
                    }
                    // Replies that arrive after the text was emptied are dropped, and so are empty
                    // replies; failures reach onRawResult, which does nothing.
                    if (!searching || subOrgSearchResponse == null || subOrgSearchResponse.data == null) {
                        return;
                    }
                    // Hits are shown with no selection and hasMore false, so search results never
                    // page.
                    subOrgAdapter.updateData(subOrgSearchResponse.data.hit_org_list, null, searching, false,"search");
                }

                @Override
                public void onRawResult(int responseCode, String errorMsg) {

                }
            });
            // Tabs are hidden at once, before any reply arrives.
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 点击确定按钮
     */
    private void onConfirmClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, patchHolder, false, 2228).isSupported) {
            return;
        }
        // Without a selection the tap does nothing and the dialog stays open.
        if (selectedOrg != null) {
            resultCallback.accept(selectedOrg);
            dismiss();
        }
    }

    private void selectOrg(SubOrgResponse.SubOrg org) {
        if (PatchProxy.proxy(new Object[]{org}, this, patchHolder, false, 2221).isSupported) {
            return;
        }
        // Outside search, the tap drills down. For example, with currentPosition 1, tapping org 42
        // records it for tab 1, stores "42" as tab 2's orgId and requests page 1 of its children
        // for tab 2.
        if (!searching) {
            SafeCollections.put(selectedOrgs, currentPosition, org);
            //刷新下级机构
            int queryPosition = currentPosition + 1;
            // Storing the parent id lets onLoadMore on the new tab request later pages of the same
            // parent.
            pageStates.getPageState(queryPosition).orgId = String.valueOf(org.org_id); // 切换机构
            requestSubOrgs(String.valueOf(org.org_id), queryPosition, true);
        }
        selectedOrg = org;
    }

    /**
     * 点击关闭按钮
     */
    private void onCloseClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, patchHolder, false, 2214).isSupported) {
            return;
        }
        dismiss();
    }

    /**
     * Must be called before the view is created, since onCreateView reads presetResult.
     * currentOrgInfo is used only for search parameters.
     */
    public void setData(Consumer2<SubOrgResponse.SubOrg> resultCallback, SubOrgResponse.SubOrgResult presetResult, ScheduleReasonResponse.CurrentOrgInfo currentOrgInfo) {
        this.resultCallback = resultCallback;
        this.presetResult = presetResult;
        this.currentOrgInfo = currentOrgInfo;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{savedInstanceState}, this, patchHolder, false, 2206);
        if (patchResult.isSupported) {
            return (Dialog) patchResult.result;
        }
        // A custom Dialog subclass so the back key can be intercepted; it dismisses and still
        // passes the event on to the default handling.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                PatchResult keyPatchResult = PatchProxy.proxy(new Object[]{event}, this, patchHolder, false, 2207);
                if (keyPatchResult.isSupported) {
                    return (Boolean) keyPatchResult.result;
                }
                //这里拦截返回键，按返回键关闭弹窗
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }

                return super.dispatchKeyEvent(event);
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // Full-screen layout anchored to the bottom; BaseFixDialog.onStart runs later and,
            // with its switch on, sets the height to wrap content, so the dialog sits at the
            // bottom at its content height.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            //底部弹出
            window.setGravity(Gravity.BOTTOM);
            // setStatusBarColor exists only from API 21, hence the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.black_80));
            }
        }

        return dialog;
    }

    /**
     * 请求下级机构
     *
     * @param orgId 公司id
     * @param queryPosition 要查询的Tab位置
     * @param isNewRequest  是否是切换机构引起的新请求
     */
    private void requestSubOrgs(String orgId, int queryPosition, final boolean isNewRequest) {
        if (PatchProxy.proxy(new Object[]{orgId, queryPosition, (byte) (isNewRequest ? 1 : 0)}, this, patchHolder, false, 2208).isSupported) {
            return;
        }
        //重置页码
        if(isNewRequest){
            pageStates.getPageState(queryPosition).pageNo = 1;
            subOrgRequestSeq++;
        }
        // Example: tapping A sends seq 3, then tapping B sends seq 4; A's reply sees 3 != 4 and is
        // dropped. Load-more replies are never filtered this way.
        final int requestSeq = subOrgRequestSeq;
        int pageNo = pageStates.getPageState(queryPosition).pageNo;
        HashMap<String, Object> params = new HashMap<>();
        SafeCollections.put(params, "org_id", orgId);
        // Page number and page size (20) are sent as strings.
        SafeCollections.put(params, "page_no", pageNo + "");
        SafeCollections.put(params, "page_size", pageStates.pageSize + "");
        PLog.i("SelectCompanyTargetDialog", "reqestCompanyInfo, isNewRequest: " + isNewRequest + ", queryPosition: " + queryPosition +  ", currentPosition: " + currentPosition + ", params: " + params);
        HttpUtils.postJsonObject("/api/logistics_roubaix/org/sub/query", null, params, new ParsedCallback<SubOrgResponse>() {
            @Override
            public void onResult(int responseCode, SubOrgResponse subOrgResponse) {
                if (PatchProxy.proxy(new Object[]{responseCode, subOrgResponse}, this, patchHolder, false, 2210).isSupported) {
                    return;
                }
                if (isNewRequest && requestSeq != subOrgRequestSeq) {
                    return;
                }
                // Any reply that reaches onResult resets the footer with true, even one with
                // success false.
                subOrgAdapter.updateFooter(true);
                // The page number advances only on success, so a failed page is requested again
                // with the same number on the next load-more; hasMore changes only when data is
                // present.
                if (subOrgResponse != null && subOrgResponse.success) {
                    pageStates.getPageState(queryPosition).pageNo ++;
                    if (subOrgResponse.data != null) {
                        pageStates.getPageState(queryPosition).hasMore = subOrgResponse.data.has_more;
                    }
                }

                //切掉当前之后的tab
                if (isNewRequest) {
                    // Removes tabs from the last one down to just past the current one, along with
                    // their selection and cache. For example, with 4 tabs and currentPosition 1,
                    // positions 3 and then 2 go. This happens even when the reply brings no
                    // children.
                    int position = tabLayout.getTabCount() - 1;
                    while (position > currentPosition) {
                        selectedOrgs.remove(position); // 清除选中
                        orgListCache.remove(position);
                        tabLayout.removeTabAt(position);
                        position--;
                    }
                }
                // Only a non-empty child list adds a tab on a switch, or appends a page; otherwise
                // the adapter is left as it was.
                if (subOrgResponse != null && subOrgResponse.success && subOrgResponse.data != null && subOrgResponse.data.sub_org_list != null && !subOrgResponse.data.sub_org_list.isEmpty()) {
                    //创建新tab
                    if (isNewRequest) {
                        // Deeper tabs were removed above, so the new tab is appended right after
                        // the current one and becomes selected.
                        TabLayout.Tab add = tabLayout.newTab();
                        add.setTag(subOrgResponse.data.sub_org_type_desc);
                        add.setText("  " + subOrgResponse.data.sub_org_type_desc + "  ");
                        tabLayout.addTab(add);
                        add.select();
                    }

                    // After a switch, the cache for queryPosition was just removed, so page 1
                    // starts a fresh list; load-more pages append to the stored one.
                    List<SubOrgResponse.SubOrg> queryCacheOrgInfoList = getOrgListAt(queryPosition);
                    queryCacheOrgInfoList.addAll(subOrgResponse.data.sub_org_list);
                    SafeCollections.put(orgListCache, queryPosition, queryCacheOrgInfoList);

                    PLog.i("SelectCompanyTargetDialog", "queryCacheOrgInfoList.size: " + SafeCollections.size(queryCacheOrgInfoList) + ", queryPosition: " + queryPosition + ", hasmore: " + subOrgResponse.data.has_more);
                    subOrgAdapter.updateData(queryCacheOrgInfoList, SafeCollections.get(selectedOrgs, queryPosition), searching, subOrgResponse.data.has_more, "reqestCompanyInfo");
                } else {
                    PLog.i("SelectCompanyTargetDialog", "sub_org_list is empty, skip. response is null: " + (subOrgResponse == null) + ", response.success: " + (subOrgResponse == null ? "null" : subOrgResponse.success));
                }
            }
            @Override
            public void onRawResult(int responseCode, String errorMsg) {
                if (PatchProxy.proxy(new Object[]{responseCode, errorMsg}, this, patchHolder, false, 2211).isSupported) {
                    return;
                }
                if (isNewRequest && requestSeq != subOrgRequestSeq) {
                    return;
                }
                // On failure the footer is reset with false and the page number stays unchanged. A
                // switch still cuts the deeper tabs, but no new tab is added.
                subOrgAdapter.updateFooter(false);
                //切掉当前之后的tab
                if (isNewRequest) {
                    int position = tabLayout.getTabCount() - 1;
                    while (position > currentPosition) {
                        selectedOrgs.remove(position); // 清除选中
                        orgListCache.remove(position);
                        tabLayout.removeTabAt(position);
                        position--;
                    }
                }
                PLog.i("SelectCompanyTargetDialog", "reqestCompanyInfo, onFailure");
            }
        });
    }

    @Override
    public void onLoadMore() {
        if (PatchProxy.proxy(this, patchHolder, false, 2212).isSupported) {
            return;
        }
        // 加载更多&分页查询该组织下的第X页
        requestSubOrgs(pageStates.getPageState(currentPosition).orgId, currentPosition, false);
    }

    private List<SubOrgResponse.SubOrg> getOrgListAt(int index) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{index}, this, patchHolder, false, 2213);
        if (patchResult.isSupported) {
            return (List<SubOrgResponse.SubOrg>) patchResult.result;
        }
        // A missing entry yields a new list that is not stored, so callers that append must put it
        // back, as onCreateView and requestSubOrgs do.
        List<SubOrgResponse.SubOrg> subOrgs = SafeCollections.get(orgListCache, index);
        return subOrgs == null ? new ArrayList<>() : subOrgs;
    }

    /**
     * Lazily holds one PageState per tab position. The page size is a fixed 20, shared by all
     * tabs.
     */
    public static class OrgPageCache {
        public static PatchInvoker patchHolder;

        private HashMap<Integer, PageState> pageStateMap = new HashMap<>();
        public final int pageSize = 20;

        public OrgPageCache() {
            if (PatchProxy.proxy(this, patchHolder, false, 2218).isSupported) {
                return;
            }
        }

        public PageState getPageState(int key) {
            PatchResult patchResult = PatchProxy.proxy(new Object[]{key}, this, patchHolder, false, 2219);
            if (patchResult.isSupported) {
                return (PageState) patchResult.result;
            }
            // The first lookup of a position stores a default PageState, so later calls for that
            // key return the same mutable object.
            if (SafeCollections.get(pageStateMap, key) == null) {
                SafeCollections.put(pageStateMap, key, new PageState());
            }
            return SafeCollections.get(pageStateMap, key);
        }
    }

    /**
     * Paging state for one tab: the next page to request (starting at 1), whether more pages exist
     * (false at first), and the parent org id, which stays null until selectOrg sets it.
     */
    public static class PageState {
        public static PatchInvoker patchHolder;
        public int pageNo;
        public boolean hasMore;
        public String orgId;

        public PageState() {
            if (PatchProxy.proxy(this, patchHolder, false, 2225).isSupported) {
                return;
            }
            pageNo = 1;
            hasMore = false;
        }
    }
}
