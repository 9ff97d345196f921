/*
 * Receives a list of communities to show, through its one setter.
 */
package com.valdanor.deliver.assignment.adapter;

import com.valdanor.deliver.assignment.entity.CommunityResponse;

import java.util.List;

public interface CommunityListView {
    void setCommunityList(List<CommunityResponse.Community> communityList);
}
