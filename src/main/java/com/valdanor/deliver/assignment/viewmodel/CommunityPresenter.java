/*
 * Fetches the community list with a POST request and hands it to a CommunityListView. onSuccess
 * stores the reply's list in communityList only when both data and its list are present; otherwise
 * it logs and keeps the previous list. onComplete then passes whatever communityList holds to the
 * view, so the field is state shared between the two callbacks and across calls.
 */
package com.valdanor.deliver.assignment.viewmodel;

import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.adapter.CommunityListView;
import com.valdanor.deliver.assignment.entity.CommunityResponse;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommunityPresenter {
    /**
     * 所有小区列表
     */
    private List<CommunityResponse.Community> communityList = new ArrayList<>();

    /**
     * 加载小区列表
     */
    public void loadCommunityList(FragmentActivity activity, CommunityListView listView) {
        HttpUtils.postWithBody("/api/logistics_roubaix/task/community/list",
            "requestCommunityList", new HashMap<String, String>(),
            new ActivityCallback<CommunityResponse>(activity) {
                @Override
                public void onSuccess(CommunityResponse communityResponse) {
                    super.onSuccess(communityResponse);
                    if (communityResponse.data == null || communityResponse.data.communityList == null) {
                        PLog.e("CommunityPresenter", "onResponseSuccess data is error");
                    } else {
                        // The reply's list replaces the field outright rather than being merged,
                        // so later calls show only the newest list.
                        communityList = communityResponse.data.communityList;
                    }
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                    // The view is updated from onComplete rather than onSuccess; when onSuccess
                    // did not replace the list, the view gets the earlier one, which is empty
                    // before the first success.
                    Safe.ifPresent(listView, this::applyCommunityList);
                }

                private void applyCommunityList(CommunityListView listView) {
                    listView.setCommunityList(communityList);
                }
            });
    }
}
