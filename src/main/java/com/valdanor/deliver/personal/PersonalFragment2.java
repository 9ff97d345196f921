/*
 * Shows a personal center page as a two-column list driven by one adapter, and reloads its data
 * whenever the page becomes visible. refreshPage sends a wallet request and a user-info request
 * and asks the adapter to refresh; each response is handed to the adapter, and the wallet
 * request's completion stops the pull-to-refresh spinner. onStart, onHiddenChanged and the swipe
 * gesture all lead to refreshPage, while onStop marks the next onStart to be skipped once the app
 * has gone to the background. The adapter calls back through LoadingController, and those
 * callbacks restart the two impression trackers.
 */
package com.valdanor.deliver.personal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.commodity.entity.RecommendResponse;
import com.valdanor.deliver.commodity.tracker.GoodsTracker;
import com.valdanor.deliver.commodity.impression.ImpressionListener;
import com.valdanor.deliver.commodity.impression.ImpressionTracker;
import com.valdanor.deliver.tracking.SceneTracker;
import com.valdanor.deliver.personal.adapter.LoadingController;
import com.valdanor.deliver.personal.adapter.PersonalMultiAdapter;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.deliver.personal.ui.PersonalItemDecoration;
import com.valdanor.deliver.personal.ui.PersonalLayoutManager;
import com.valdanor.foundation.apm.page_time.PageTimeRecorderManager;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.user.UserInfoApi;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 个人中心
 */
public class PersonalFragment2 extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoadingController {

    /**
     * Shared by initViews, the network callbacks and the loading callbacks; null until
     * createContentView has run initViews.
     */
    PersonalMultiAdapter personalAdapter;
    RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Both trackers watch the same RecyclerView: this one reports recommended goods by goods id,
     * the next reports guide entries by scene.
     */
    private ImpressionTracker recGoodsHelper;
    private ImpressionTracker navGoodsHelper;
    /**
     * Volatile because a pool thread writes it in onStop while onStart reads it on the main
     * thread; true makes exactly one later onStart skip its refresh.
     */
    private volatile boolean needRefreshOnStart = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("PersonalFragment", "PersonalFragment onCreateView:");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must run here, before any refresh, because refreshPage uses personalAdapter
        // without a null check.
        View rootView = inflater.inflate(R.layout.fragment_center2, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public int getTopMarginViewId() {
        return R.id.home_refresh;
    }

    @Override
    public String getPageSn() {
        // The same string is parsed to a long in initViews and passed to the adapter.
        return "130509";
    }

    @Override
    public boolean isPageTimeEnabled() {
        return true;
    }

    @Override
    public String getName2() {
        return "personal";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Example: the app goes to the background, onStop sets the flag, and on return this start
        // clears it without refreshing; the start after that refreshes again. A hidden page is not
        // refreshed here.
        if (needRefreshOnStart) {
            // 跳过由onStop标记的一次刷新
            needRefreshOnStart = false;
        } else if (!isHidden()) {
            // Page-time measurement starts only on this path; it is closed by onRequestEnd in the
            // wallet success callback.
            PageTimeRecorderManager.getInstance().onRequestStart(this);
            refreshPage("onResume");
        }
    }

    @Override
    public void onResume() {
        Log.i("PersonalFragment", "PersonalFragment onResume: ");

        super.onResume();
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.home_list);
        // The adapter gets the page params, the page number as a long, and this fragment as its
        // LoadingController.
        personalAdapter = new PersonalMultiAdapter(getPageParams(), SafeFormatUtils.safeParseLong(getPageSn()), this);
        personalAdapter.attachRecyclerView(recyclerView);
        recyclerView.setAdapter(personalAdapter);
        // Two spans in a vertical, non-reversed layout.
        recyclerView.setLayoutManager(new PersonalLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false, personalAdapter));
        recyclerView.addItemDecoration(new PersonalItemDecoration(personalAdapter));
        refreshLayout = rootView.findViewById(R.id.home_refresh);
        refreshLayout.setOnRefreshListener(this);

        // 推荐商品列表埋点
        recGoodsHelper = new ImpressionTracker(recyclerView, new ImpressionListener() {
            @Override
            public void onImpression(int index) {
                RecommendResponse.Goods goods = personalAdapter.getGoods(index);
                // Positions for which getGoods returns null are not reported.
                if (goods != null) {
                    String goodsId = String.valueOf(goods.goodsId);
                    GoodsTracker.reportGoodsSimpleEvent(goodsId, "9270556", getPageParams());
                }
            }
        });

        // 导航商品列表埋点
        navGoodsHelper = new ImpressionTracker(recyclerView, new ImpressionListener() {
            @Override
            public void onImpression(int index) {
                WalletAndShoppingInfoResponse.GoodsGuideInfo guide = personalAdapter.getGuide(index);
                if (guide != null) {
                    SceneTracker.reportEventSilently(guide.scene, "8540120", getPageParams());
                }
            }
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.i("PersonalFragment", "PersonalFragment onHiddenChanged hidden = " + hidden);
        // Only becoming visible triggers a refresh; hiding does nothing.
        if (!hidden) {
            refreshPage("onHiddenChanged");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The foreground check runs on a pool thread; if the app is still in the foreground the
        // flag stays false, so the next onStart refreshes.
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.isForeground(getActivity())) {
                    needRefreshOnStart = true;
                }
            }
        });
    }

    private void refreshPage(String sceneName) {
        PLog.i("PersonalFragment", "refreshPersonalPage, scene: " + sceneName);
        // The three loads are independent and their responses can arrive in any order, each
        // updating its own data in the adapter.
        requestWalletInfo();
        requestUserInfo();
        personalAdapter.refresh();
    }

    private void requestUserInfo() {
        UserInfoApi.fetchUserInfo(new ParsedCallback<UserInfoResponse>() {
            @Override
            public void onResult(int code, @Nullable UserInfoResponse response) {
                // On a null result the adapter keeps its previous user data and only a toast is
                // shown.
                if (response == null) {
                    ToastUtil.showActivityToast(getActivity(), "获取用户信息失败");
                }else{
                    personalAdapter.setPersonalData(response);
                }
            }

            @Override
            public void onRawResult(int code, String rawResponse) {
                ToastUtil.showActivityToast(getActivity(), "获取用户信息失败");
            }
        });
    }

    private void requestWalletInfo() {
        // requireActivity throws if the fragment is not attached when a refresh starts.
        HttpUtils.get("/api/logistics_roubaix/user/center/details", null, new ActivityCallback<WalletAndShoppingInfoResponse>(requireActivity()) {
            @Override
            public void onSuccess(WalletAndShoppingInfoResponse result) {
                // Page-time end and the draw observer are set before the adapter receives the
                // data, so the watched draw follows this update.
                PageTimeRecorderManager.getInstance().onRequestEnd(PersonalFragment2.this);
                PageTimeRecorderManager.getInstance().observeDrawEnd(PersonalFragment2.this, recyclerView);
                super.onSuccess(result);
                personalAdapter.setCenterDetail(result);
            }

            @Override
            public void showError(WalletAndShoppingInfoResponse result) {
                super.showError(result);
                ToastUtil.showActivityToast(getActivity(), "获取钱包信息失败");
            }

            @Override
            public void showRawError(int code, String message) {
                super.showRawError(code, message);
                ToastUtil.showActivityToast(getActivity(), "获取钱包信息失败");
            }

            // The spinner is stopped only here; the user-info request has no effect on it.
            @Override
            public void onComplete() {
                super.onComplete();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        PLog.i("PersonalFragment", "onRefresh");
        refreshPage("onRefresh");
    }

    @Override
    public void hideLoading() {
        PLog.i("PersonalFragment", "onNavGoodsInfoChange");
        // The restart is posted 50 ms later on the list's queue; the null check covers a call
        // before initViews has created the tracker.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (navGoodsHelper != null) {
                    navGoodsHelper.startTracking(true);
                }
            }
        }, 50);
    }

    @Override
    public void setLoading(boolean isBegin) {
        PLog.i("PersonalFragment", "onRecGoodsInfoChange, isNewRequest: " + isBegin);
        // Only a new request restarts recommended-goods tracking; false just logs.
        if (isBegin) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recGoodsHelper != null) {
                        recGoodsHelper.startTracking(true);
                    }
                }
            }, 50);
        }
    }
}
