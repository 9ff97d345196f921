/*
 * Keeps order-dispatch screen state: chosen orders, sort options, search field type and chosen
 * employee, plus live data for an order count and a loading state. fetchAllSubAcceptEmp posts a
 * JSON query and gives the employee list to a consumer. It skips the request and returns empList
 * directly when that list is non-empty. addUniqueOrders filters incoming orders against
 * selectedOrders before appending them. setSelectedSortPosition keeps the flags in sortItems
 * matching selectedSortPosition.
 */
package com.valdanor.deliver.schedule.model;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.schedule.R;
import com.valdanor.deliver.schedule.filter.SearchTypeItem;
import com.valdanor.deliver.schedule.filter.SortField;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.user.UserInfoResponse.EmpInfo;
import com.valdanor.foundation.uikit.utils.DescriptorFlag;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDispatchViewModel extends ViewModel{
    public int defaultTabType;
    public int placeholderIconRes;
    public int pageSize;
    public MutableLiveData<Integer> orderCountLive;
    public MutableLiveData<Integer> loadingStateLive;
    List<EmpInfo> empList;

    private List<Object> selectedOrders;
    private List<DescriptorFlag> sortItems;
    int selectedSortPosition;
    private List<SearchTypeItem> searchFieldTypes;
    private SearchTypeItem searchFieldType;
    private EmpInfo selectedEmp;

    public OrderDispatchViewModel() {
        placeholderIconRes = R.drawable.app_light_schedule_ic_account;
        defaultTabType = 1;
        pageSize = 10;

        selectedOrders = new ArrayList<>();
        orderCountLive = new MutableLiveData<>();
        loadingStateLive = new MutableLiveData<>();

        // The first item starts flagged true, which matches selectedSortPosition's default of 0,
        // so setSelectedSortPosition can clear the old flag and set the new one.
        sortItems = new ArrayList<DescriptorFlag>(){
            {
                add(new DescriptorFlag(SortField.LEFT_TIME, true));
                add(new DescriptorFlag(SortField.ACCEPT_TIME, false));
            }
        };
        searchFieldTypes = new ArrayList<SearchTypeItem>(){
            {
                add(SearchTypeItem.PHONE);
                add(SearchTypeItem.NAME);
                add(SearchTypeItem.ORDERSN);
            }
        };
        searchFieldType = SearchTypeItem.PHONE;

    }

    /**
     * Calls consumer once on each callback path: with the response's list on success, or with a
     * fresh empty list on a failed response, an error or raw data. If data is present but its list
     * is null, null is passed through.
     */
    public void fetchAllSubAcceptEmp(boolean filterLeave, Consumer2<List<EmpInfo>> consumer, long orgId , boolean filterByOrg) {
        if (empList != null && !empList.isEmpty()) {
            consumer.accept(empList);
            return;
        }
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("filter_leave", filterLeave);
            // org_id is sent only when filterByOrg is true and orgId is not -1. For example,
            // (true, -1) sends only filter_leave.
            if (filterByOrg && orgId != -1) {
                    bodyJson.put("org_id", orgId);
            }

            PLog.i("OrderDispatchViewModel", "requestAllPoster params: " + bodyJson );
        } catch (JSONException e) {
            PLog.e("OrderDispatchViewModel", Log.getStackTraceString(e));
        }

        HttpUtils.postJsonBody("/api/logistics_roubaix/emp/all_sub_accept/query", null, bodyJson.toString(), new EntityCallback<AllSubAcceptEmpResponse>() {
            @Override
            public void onSuccess(AllSubAcceptEmpResponse response) {
                super.onSuccess(response);
                if (response.success && response.data != null) {
                    consumer.accept(response.data.all_sub_accept_emp_list);
                } else {
                    consumer.accept(new ArrayList<>());
                }
            }

            @Override
            public void onError(AllSubAcceptEmpResponse baseHttpEntity) {
                super.onError(baseHttpEntity);
                consumer.accept(new ArrayList<>());
            }

            @Override
            public void onRawData(int code, String error) {
                super.onRawData(code, error);
                consumer.accept(new ArrayList<>());
            }

        });
    }

    public EmpInfo getSelectedEmp() {
        return selectedEmp;
    }

    public void setSelectedEmp(EmpInfo selectedEmp) {
        this.selectedEmp = selectedEmp;
    }

    /**
     * Returns {size of selectedOrders before adding, number of orders added}. The caller's list is
     * filtered in place. For example, with 3 orders already selected and orders [a, b] where b is
     * already selected, it returns {3, 1} and selectedOrders grows to 4. With isClear, the first
     * value is 0.
     */
    public int[] addUniqueOrders(List<?> orders, boolean isClear) {
        if (isClear) {
            selectedOrders.clear();
        }
        int[] ret = {0, 0};
        ret[0] = SafeCollections.size(selectedOrders);
        CollectionUtils.removeNull(orders);
        CollectionUtils.removeDuplicate(orders);
        removeDuplicateOrders(orders);
        ret[1] = SafeCollections.size(orders);
        selectedOrders.addAll(orders);
        return ret;
    }

    /**
     * Only ScheduleOrderDTO items are checked. ScheduleOrderDTO has no equals override, so
     * contains matches the same instance only, not an equal copy.
     */
    private void removeDuplicateOrders(List<?> list) {
        Iterator<?> it = SafeCollections.iterator(list);
        while(it.hasNext()){
            Object item = it.next();
            if (item instanceof ScheduleOrderDTO) {
                if (selectedOrders.contains(item)) {
                    it.remove();
                    Logger2.log("CollectionUtils", "removeDuplicate contains duplicate " + item);
                }
            }
        }
    }

    /**
     * Returns the live list itself, so any change made through it also changes what later
     * duplicate checks compare against.
     */
    public List<?> getSelectedOrders() {
        return selectedOrders;
    }

    public DescriptorFlag getSortItem(int position) {
        return SafeCollections.get(sortItems, position);
    }

    public List<DescriptorFlag> getSortItems() {
        return sortItems;
    }

    /**
     * The old flag is cleared before the new one is set. Passing the current position leaves its
     * flag true, because setting it runs second.
     */
    public void setSelectedSortPosition(int position) {
        int lastPosition = selectedSortPosition;
        selectedSortPosition = position;

        SafeCollections.get(sortItems, lastPosition).flag = false;
        SafeCollections.get(sortItems, position).flag = true;
    }

    public DescriptorFlag getSelectedSortItem() {
        return SafeCollections.get(sortItems, selectedSortPosition);
    }

    public List<SearchTypeItem> getSearchFieldTypes() {
        return searchFieldTypes;
    }

    public void setSearchFieldType(SearchTypeItem msearchFieldType) {
        // A null argument fails the contains check and is ignored, so the current type is kept.
        if (Arrays.asList(SearchTypeItem.values()).contains(msearchFieldType)){
            searchFieldType = msearchFieldType;
        }
    }

    public SearchTypeItem getSearchFieldType() {
        return searchFieldType;
    }
}
