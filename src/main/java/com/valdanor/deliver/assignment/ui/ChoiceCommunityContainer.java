/*
 * Shows a vertical list of communities under a search bar and inflates its layout into itself
 * during construction. The presenter starts loading the list right away and delivers it through
 * setCommunityList, and callers read the chosen name with getSelectedCommunity.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.CommunityListAdapter;
import com.valdanor.deliver.assignment.adapter.CommunityListView;
import com.valdanor.deliver.assignment.entity.CommunityResponse;
import com.valdanor.deliver.assignment.viewmodel.CommunityPresenter;
import com.valdanor.foundation.basekit.router.UrlRouter;

import java.util.List;

public class ChoiceCommunityContainer extends LinearLayout implements View.OnClickListener, CommunityListView {
    private Context context;

    private CommunityPresenter communityPresenter;

    private RecyclerView communityList;
    private FrameLayout searchButton;
    private CommunityListAdapter communityAdapter;

    public ChoiceCommunityContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupViews(context);
    }

    public ChoiceCommunityContainer(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setupViews(context);
    }

    /**
     * Both constructors end here. The context is cast to FragmentActivity for the presenter, so
     * the view works only inside one; elsewhere the cast throws ClassCastException.
     */
    private void setupViews(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.choice_community_container, this, true);

        communityPresenter = new CommunityPresenter();
        communityList = findViewById(R.id.community_list);
        searchButton = findViewById(R.id.search_bar);
        searchButton.setOnClickListener(this);
        communityAdapter = new CommunityListAdapter();
        communityList.setAdapter(communityAdapter);
        communityList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        communityPresenter.loadCommunityList((FragmentActivity) this.context, this);
    }

    public String getSelectedCommunity() {
        return communityAdapter.getSelectedName();
    }

    @Override
    public void onClick(View v) {
        // Only the search bar has this listener, and it opens the community search page through
        // the router.
        if (v.getId() == R.id.search_bar) {
            UrlRouter.getInstance().open(getContext(), "search_community_page");
        }
    }

    /**
     * A null list is ignored, and the adapter keeps the communities it already shows.
     */
    @Override
    public void setCommunityList(List<CommunityResponse.Community> communityList) {
        if (communityList != null) {
            communityAdapter.setCommunities(communityList);
        }

    }
}
