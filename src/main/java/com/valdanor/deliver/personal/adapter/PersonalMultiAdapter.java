/*
 * Builds the personal page list from three sources: user and wallet data stored in a shared
 * PersonalInfoAdapter, shopping guides taken from the wallet response, and recommended goods
 * delivered page by page by a GoodListPresenter that calls back into this adapter. Every update
 * rebuilds items in a fixed order and hands the list and load-more flags to LoadMoreAdapter.
 * refresh and onLoadMore reach the presenter only while AbUtils.isRecGoodsOpen() is true. The
 * constructor maps item classes to row adapters, and getItemType maps them back to the five type
 * codes.
 */
package com.valdanor.deliver.personal.adapter;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.commodity.GoodsCallback;
import com.valdanor.deliver.commodity.entity.EmptyRecommendEntity;
import com.valdanor.deliver.commodity.entity.RecommendResponse.Goods;
import com.valdanor.deliver.commodity.presenter.GoodListPresenter;
import com.valdanor.deliver.goodsinfo.entity.GoodsInfoTitleEntity;
import com.valdanor.deliver.goodsinfo.ui.GoodsInfoTitleAdapter;
import com.valdanor.deliver.goodsinfo.ui.ShoppingGuideAdapter;
import com.valdanor.deliver.personal.entity.PersonalInfoEntity;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse;
import com.valdanor.deliver.personal.entity.WalletAndShoppingInfoResponse.GoodsGuideInfo;
import com.valdanor.deliver.personal.ui.PersonalInfoAdapter;
import com.valdanor.foundation.basekit.user.UserInfoResponse;
import com.valdanor.foundation.basekit.utils.AbUtils;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter.OnLoadMoreListener;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersonalMultiAdapter extends LoadMoreAdapter implements GoodsCallback, OnLoadMoreListener {
    /**
     * Type codes returned by getItemType; personalType is also the fallback for out-of-range
     * positions and unlisted item classes.
     */
    public static int personalType = 1;
    public static int recHeaderType = 2;
    public static int guideType = 3;
    public static int goodsHeaderType = 4;
    public static int goodsType = 5;
    public static PatchInvoker hotfixHandle;
    /**
     * setCenterDetail replaces this list as a whole and never changes it in place.
     */
    List<GoodsGuideInfo> guideList;
    /**
     * Grows across pages in onGoodsLoaded and is cleared only when a new request's results arrive.
     */
    public List<Goods> goodsList;
    private GoodListPresenter recGoodsPresenter;
    /**
     * Kept so that setPersonalData and setCenterDetail write into the same instance that is
     * registered for PersonalInfoEntity rows.
     */
    private PersonalInfoAdapter personalData;
    private LoadingController loadingController;
    /**
     * Last hasMore reported by the presenter; passed to setLoadMoreEnabled on every rebuild.
     */
    private boolean hasMore;
    /**
     * Passed to finishLoading; onGoodsLoaded sets it true and onLoadFinished overwrites it.
     */
    private boolean loadComplete;
    private List<Object> items;

    public PersonalMultiAdapter(Map<String, String> map, long id, LoadingController loadingController) {
        if (!PatchProxy.proxy(new Object[]{map, Long.valueOf(id), loadingController}, this, hotfixHandle, false, 1689).handled) {
            this.guideList = new ArrayList<>();
            this.goodsList = new ArrayList<>();
            this.hasMore = false;
            this.loadComplete = false;
            this.items = new ArrayList<>();
            this.loadingController = loadingController;
            // Results come back through GoodsCallback, so setGoodListView(this) has to run before
            // any refresh or loadMore.
            this.recGoodsPresenter = new GoodListPresenter(id, 9270556L);
            this.recGoodsPresenter.setGoodListView(this);
            // This adapter is its own load-more listener, so reaching the end of the list leads to
            // onLoadMore.
            setLoadMoreListener(this);
            this.personalData = new PersonalInfoAdapter();
            register(PersonalInfoEntity.class, this.personalData);
            register(GoodsInfoTitleEntity.class, new GoodsInfoTitleAdapter());
            register(GoodsGuideInfo.class, new ShoppingGuideAdapter("8540120", map));
            // The commodity package has adapter classes with the same simple names, hence the
            // fully qualified names; EmptyRecommendEntity rows serve as the goods section header.
            register(EmptyRecommendEntity.class, new com.valdanor.deliver.commodity.ui.recgoods.GoodsInfoTitleAdapter());
            register(Goods.class, new com.valdanor.deliver.commodity.ui.recgoods.ShoppingGuideAdapter("9270556", map));
        }
    }

    public void setPersonalData(UserInfoResponse userInfoResponse) {
        if (!PatchProxy.proxy(new Object[]{userInfoResponse}, this, hotfixHandle, false, 1700).handled) {
            PLog.i("PersonalMultiAdapter", "setPersonalDataAndNotify");
            this.personalData.userInfo = userInfoResponse;
            // Only the shared PersonalInfoAdapter changes here, yet the whole list is rebuilt and
            // redrawn.
            notifyMultiData();
        }
    }

    public void setCenterDetail(WalletAndShoppingInfoResponse walletAndShoppingInfoResponse) {
        if (!PatchProxy.proxy(new Object[]{walletAndShoppingInfoResponse}, this, hotfixHandle, false, 1703).handled) {
            PLog.i("PersonalMultiAdapter", "setCenterDetailAndNotify");
            this.personalData.walletAndShoppingInfo = walletAndShoppingInfoResponse;
            // Guides are kept only when the nav-goods switch is on and the response carries a
            // list; otherwise an empty list drops the guide section on the next rebuild.
            if (AbUtils.isNavGoodsOpen() && walletAndShoppingInfoResponse.data != null && walletAndShoppingInfoResponse.data.goodsGuideInfoList != null) {
                this.guideList = walletAndShoppingInfoResponse.data.goodsGuideInfoList;
            } else {
                this.guideList = new ArrayList();
            }
            notifyMultiData();
            // Loading is hidden only after the rebuild, and only when a controller was supplied.
            if (this.loadingController != null) {
                this.loadingController.hideLoading();
            }
        }
    }

    public void refresh() {
        if (!PatchProxy.proxy(this, hotfixHandle, false, 1705).handled && AbUtils.isRecGoodsOpen()) {
            PLog.i("PersonalMultiAdapter", "refreshRecGoods");
            this.recGoodsPresenter.refresh();
        }
    }

    @Override
    public void onLoadMore() {
        if (!PatchProxy.proxy(this, hotfixHandle, false, 1713).handled && AbUtils.isRecGoodsOpen()) {
            PLog.i("PersonalMultiAdapter", "onLoadMore");
            this.recGoodsPresenter.loadMore();
        }
    }

    private void notifyMultiData() {
        if (!PatchProxy.proxy(this, hotfixHandle, false, 1714).handled) {
            StringBuilder sb = new StringBuilder();
            sb.append("notifyMultiDataSetChange, stopLoadMore: ");
            sb.append(this.loadComplete);
            sb.append(", hasMore: ");
            sb.append(this.hasMore);
            PLog.i("PersonalMultiAdapter", sb.toString());
            // The same list is cleared and refilled each time. For example, 2 guides and 3 goods
            // give 1 personal row, 1 title, 2 guides, 1 goods header and 3 goods, which is 8 rows.
            this.items.clear();
            // A new PersonalInfoEntity only marks the header row; the row's data comes from
            // personalData.
            this.items.add(new PersonalInfoEntity());
            if (SafeCollections.size(this.guideList) > 0) {
                this.items.add(new GoodsInfoTitleEntity());
                this.items.addAll(this.guideList);
            }
            if (SafeCollections.size(this.goodsList) > 0) {
                this.items.add(new EmptyRecommendEntity());
                this.items.addAll(this.goodsList);
            }
            setItems(this.items);
            // Both load-more flags are applied before notifyDataSetChanged redraws everything.
            finishLoading(this.loadComplete);
            setLoadMoreEnabled(this.hasMore);
            notifyDataSetChanged();
        }
    }

    @Override // com.valdanor.deliver.commodity.GoodsCallback
    public void onGoodsLoaded(List<Goods> list, boolean hasMore, boolean isNewRequest) {
        if (!PatchProxy.proxy(new Object[]{list, Byte.valueOf(hasMore ? (byte) 1 : (byte) 0), Byte.valueOf(isNewRequest ? (byte) 1 : (byte) 0)}, this, hotfixHandle, false, 1718).handled) {
            PLog.i("PersonalMultiAdapter", "handleGoodList size: " + SafeCollections.size(list) + ", hasMore: " + hasMore + ", isNewRequest: " + isNewRequest);
            // A new request replaces the earlier pages; otherwise the page is appended, so 10
            // goods followed by 10 more gives 20.
            if (isNewRequest) {
                this.goodsList.clear();
            }
            this.goodsList.addAll(list);
            this.hasMore = hasMore;
            this.loadComplete = true;
            notifyMultiData();
            if (this.loadingController != null) {
                // setLoading receives isNewRequest, which is true after a refresh response and
                // false after a load-more page.
                this.loadingController.setLoading(isNewRequest);
            }
        }
    }

    @Override // com.valdanor.deliver.commodity.GoodsCallback
    public void onLoadFinished(boolean stopLoadMore) {
        if (!PatchProxy.proxy(new Object[]{Byte.valueOf(stopLoadMore ? (byte) 1 : (byte) 0)}, this, hotfixHandle, false, 1720).handled) {
            // Only the completion flag changes; goodsList and hasMore keep their last values.
            this.loadComplete = stopLoadMore;
            notifyMultiData();
        }
    }

    public int getItemType(int i) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{Integer.valueOf(i)}, this, hotfixHandle, false, 1730);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        List<?> list = getItems();
        // Positions outside the list return personalType without reading the list.
        if (i >= SafeCollections.size(list) || i < 0) {
            return personalType;
        }
        if (SafeCollections.get(list, i) instanceof PersonalInfoEntity) {
            return personalType;
        }
        if (SafeCollections.get(list, i) instanceof GoodsInfoTitleEntity) {
            return recHeaderType;
        }
        if (SafeCollections.get(list, i) instanceof EmptyRecommendEntity) {
            return goodsHeaderType;
        }
        if (SafeCollections.get(list, i) instanceof GoodsGuideInfo) {
            return guideType;
        }
        // Any class not checked above maps to personalType.
        return SafeCollections.get(list, i) instanceof Goods ? goodsType : personalType;
    }

    public int getGuideCount() {
        PatchResult patchResult = PatchProxy.proxy(this, hotfixHandle, false, 1731);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        // Counts guideList directly, so the title row that precedes guides in items is not
        // included.
        return SafeCollections.size(this.guideList);
    }

    public Goods getGoods(int i) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{Integer.valueOf(i)}, this, hotfixHandle, false, 1735);
        if (patchResult.handled) {
            return (Goods) patchResult.result;
        }
        // Returns null for positions at or past the end, and for any non-Goods row such as a
        // header at that index.
        if (SafeCollections.size(getItems()) <= i) {
            return null;
        }
        Object item = SafeCollections.get(getItems(), i);
        if (!(item instanceof Goods)) {
            return null;
        }
        return (Goods) item;
    }

    public GoodsGuideInfo getGuide(int i) {
        PatchResult patchResult = PatchProxy.proxy(new Object[]{Integer.valueOf(i)}, this, hotfixHandle, false, 1741);
        if (patchResult.handled) {
            return (GoodsGuideInfo) patchResult.result;
        }
        // Same pattern as getGoods: null for positions at or past the end and for rows that are
        // not guides.
        if (SafeCollections.size(getItems()) <= i) {
            return null;
        }
        Object item = SafeCollections.get(getItems(), i);
        if (!(item instanceof GoodsGuideInfo)) {
            return null;
        }
        return (GoodsGuideInfo) item;
    }
}
