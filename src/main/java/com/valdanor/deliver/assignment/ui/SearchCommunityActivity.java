/*
 * Lets the user search for and pick a community from a list loaded by CommunityPresenter.
 * setCommunityList stores the loaded list as the master copy. Every text change re-filters it by
 * name substring, and showResults hands the matches and the query to the adapter and toggles the
 * empty view. Confirm needs a selection in the adapter. It then returns the chosen name under
 * "community_name" with result code 10 and closes the screen.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.CommunityListAdapter;
import com.valdanor.deliver.assignment.adapter.CommunityListView;
import com.valdanor.deliver.assignment.entity.CommunityResponse;
import com.valdanor.deliver.assignment.viewmodel.CommunityPresenter;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchCommunityActivity extends BaseActivity implements TextWatcher, View.OnClickListener, CommunityListView {
    public static PatchInvoker patchProxy;

    private EditText searchInput;
    private Button confirmButton;
    private RecyclerView resultList;
    private CommunityListAdapter communityAdapter;
    private ImageView clearButton;
    private CommunityPresenter viewModel;
    private TextView emptyView;
    /**
     * The unfiltered master list. It starts empty so filtering before data arrives shows the empty
     * view, and setCommunityList replaces it.
     */
    private List<CommunityResponse.Community> communities;

    public SearchCommunityActivity() {
        if (PatchProxy.invoke(this, patchProxy, false, 683).handled) {
            return;
        }
        this.communities = new ArrayList<>();
    }

    @Override
    public void initViews() {
        if (PatchProxy.invoke(this, patchProxy, false, 692).handled) {
            return;
        }
        this.searchInput = findViewById(R.id.community_search_input);
        this.resultList = (RecyclerView) findViewById(R.id.result_list);
        this.clearButton = findViewById(R.id.clear);
        this.viewModel = new CommunityPresenter();
        this.communityAdapter = new CommunityListAdapter();
        this.resultList.setAdapter(this.communityAdapter);
        this.resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // This activity is passed as the CommunityListView, and setCommunityList is its entry
        // point for loaded data.
        this.viewModel.loadCommunityList(this, this);
        this.emptyView = findViewById(R.id.empty);
        this.confirmButton = findViewById(R.id.confirm);
    }

    @Override
    public void initData() {
        if (PatchProxy.invoke(this, patchProxy, false, 693).handled) {
            return;
        }
        super.initData();
        findViewById(2131231078).setOnClickListener(new View.OnClickListener() {
            public PatchInvoker patchProxy;

            @Override
            public void onClick(View view) {
                if (PatchProxy.invokeWithArgs(new Object[]{view}, this, patchProxy, false, 681).handled) {
                    return;
                }
                SearchCommunityActivity.this.onBackPressed();
            }
        });
        this.clearButton.setOnClickListener(this);
        this.searchInput.addTextChangedListener(this);
        this.searchInput.requestFocus();
        // The keyboard is requested 100 ms later, after focus has been requested, rather than
        // straight away.
        this.searchInput.postDelayed(new Runnable() {
            public final void run() {
                SearchCommunityActivity.this.showSearchKeyboard();
            }
        }, 100);
        this.confirmButton.setOnClickListener(this);
    }

    private void showSearchKeyboard() {
        if (PatchProxy.invoke(this, patchProxy, false, 726).handled) {
            return;
        }
        showKeyboard(this, this.searchInput);
    }

    @Override
    public void onClick(View view) {
        if (PatchProxy.invokeWithArgs(new Object[]{view}, this, patchProxy, false, 699).handled) {
            return;
        }
        // Clearing the text fires the text watcher, so the full list comes back and the clear
        // button hides without further calls here.
        if (view.getId() == R.id.clear) {
            this.searchInput.getText().clear();
        } else if (view.getId() == R.id.confirm) {
            // Without a selected name, a toast asks the user to choose one and the screen stays
            // open.
            if (TextUtils.isEmpty(this.communityAdapter.getSelectedName())) {
                ToastUtil.showTextInContext((Context) this, "请选择小区");
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("community_name", this.communityAdapter.getSelectedName());
            // Result code 10 with the "community_name" extra is what the caller receives.
            setResult(10, intent);
            finish();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (PatchProxy.invokeWithArgs(new Object[]{charSequence, Integer.valueOf(start), Integer.valueOf(before), Integer.valueOf(count)}, this, patchProxy, false, 706).handled) {
            return;
        }
        // Filtering runs on every keystroke over the whole master list.
        filterCommunities();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (PatchProxy.invokeWithArgs(new Object[]{editable}, this, patchProxy, false, 712).handled) {
            return;
        }
        if (TextUtils.isEmpty(this.searchInput.getText())) {
            // INVISIBLE keeps the clear button's space in the layout, so the input does not shift
            // as it appears and disappears.
            SafeCollections.setVisibility(this.clearButton, View.INVISIBLE);
        } else {
            SafeCollections.setVisibility(this.clearButton, View.VISIBLE);
        }
    }

    private void filterCommunities() {
        if (PatchProxy.invoke(this, patchProxy, false, 716).handled) {
            return;
        }
        PLog.i("SearchCommunityActivity", "doSearch: " + this.searchInput.getText().toString());
        // An empty query shows the full master list with an empty keyword.
        if (TextUtils.isEmpty(this.searchInput.getText().toString())) {
            showResults(this.communities, "");
            return;
        }
        List<CommunityResponse.Community> arrayList = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(this.communities);
        while (iterator.hasNext()) {
            CommunityResponse.Community community = (CommunityResponse.Community) iterator.next();
            // Entries with an empty or null name are skipped. The match is a case-sensitive
            // substring test, so "Park" matches "Oak Park" but not "oak park".
            if (!TextUtils.isEmpty(community.communityName) && !TextUtils.isEmpty(this.searchInput.getText()) && community.communityName.contains(this.searchInput.getText())) {
                arrayList.add(community);
            }
        }
        showResults(arrayList, this.searchInput.getText().toString());
    }

    @Override
    public void setCommunityList(List<CommunityResponse.Community> list) {
        if (PatchProxy.invokeWithArgs(new Object[]{list}, this, patchProxy, false, 718).handled) {
            return;
        }
        this.communities = list;
        // Applies any query already typed. An empty query shows the whole list.
        filterCommunities();
    }

    private void showResults(List<CommunityResponse.Community> list, String keyword) {
        if (PatchProxy.invokeWithArgs(new Object[]{list, keyword}, this, patchProxy, false, 724).handled) {
            return;
        }
        // Zero matches show the empty view. The adapter still gets the list, so old rows are
        // replaced.
        if (SafeCollections.size(list) == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        this.communityAdapter.setCommunities(list, keyword);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_community;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // The view with this literal id receives the status-bar padding.
        return 2131230885;
    }
}
