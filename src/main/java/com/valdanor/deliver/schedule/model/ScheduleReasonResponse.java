/*
 * Response listing reassignment reasons for branch local goods, together with information about
 * the current organization. ReasonItem is also reused by ScheduleRReportResponse.
 */
package com.valdanor.deliver.schedule.model;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

/**
 * 分公司本地货改派原因列表
 */
public class ScheduleReasonResponse extends BaseHttpEntity {
    public static class ReasonItem {
        public int code;
        public String desc;
        public boolean selected;
    }

    public static class CurrentOrgInfo{
        public String org_name;   // 组织名称
        public String org_code;   // 组织编码
        public String org_type_desc;  // 组织类型描述
        public long ship_id;   // 上级组织id
        public boolean has_sub_org;   // 是否有子组织
        public long org_id;  // 组织id
        public int org_type; // 组织类型
    }

    /**
     * entity_type is still deserialized but is superseded by current_org_info, so organization
     * details should be read from that object.
     */
    public static class ReasonResult {
        public List<ReasonItem> reason_list;
        /**
         *
         * @Deprecated 已废弃 由current_org_info返回替代
         */
        @Deprecated
        public int entity_type;

        /**
         * 当前组织信息
         */
        public CurrentOrgInfo current_org_info;
    }

    public ReasonResult data;
}
