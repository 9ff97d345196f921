/*
 * Receives a selected task aggregate detail and a changed list of parcel strings.
 */
package com.valdanor.deliver.assignment.mall.ui.batch;

import com.valdanor.deliver.assignment.entity.AggDetailResponse;

import java.util.List;

public interface MallCheckWeightCallback {
    void onItemSelected(AggDetailResponse.TaskAggDetail parcel);

    void onListChanged(List<String> parcels);
}
