/*
 * Response whose data holds reasons, an entity type, super_org_info entries and a report-ability
 * flag. It reuses ScheduleReasonResponse.ReasonItem and SubOrgResponse.SubOrg for its lists.
 */
package com.valdanor.deliver.schedule.model;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class ScheduleRReportResponse extends BaseHttpEntity {
    public static class ReasonResult {
        public List<ScheduleReasonResponse.ReasonItem> reason_list;
        public int entity_type;
        public List<SubOrgResponse.SubOrg> super_org_info;
        public boolean has_rpt_over_got_ability;
    }

    public ReasonResult data;
}
