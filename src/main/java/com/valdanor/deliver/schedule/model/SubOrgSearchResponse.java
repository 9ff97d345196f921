/*
 * Search result whose hit_org_list reuses SubOrgResponse.SubOrg, so hits carry the same fields as
 * listed sub-organizations.
 */
package com.valdanor.deliver.schedule.model;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class SubOrgSearchResponse extends BaseHttpEntity {

    public static class SubOrgResult {
        public List<SubOrgResponse.SubOrg> hit_org_list;

    }

    public SubOrgResult data;
}
