/*
 * Response for a sub-organization listing. Each SubOrg describes one organization and also carries
 * an isSelected flag. SubOrg is reused by ScheduleRReportResponse and SubOrgSearchResponse.
 */
package com.valdanor.deliver.schedule.model;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class SubOrgResponse extends BaseHttpEntity {
    public static class SubOrg {

        /**
         * 组织名称
         */
        public String org_name;
        /**
         * 组织code。
         */
        public String org_code;
        public String org_type_desc;
        public long org_id;
        public int org_type;

        /**
         * 下级组织类型
         */
        public int sub_org_type;

        /**
         * 是否已经选中
         */
        public boolean isSelected;
    }

    /**
     * The result-level sub_org_type is deprecated, while each SubOrg still carries its own
     * sub_org_type. has_more is returned alongside sub_org_list.
     */
    public static class SubOrgResult {
        public List<SubOrg> sub_org_list;
        /**
         *
         * @Deprecated unuseful
         */
        @Deprecated
        public int sub_org_type;
        public String sub_org_type_desc;
        public boolean has_more;
    }

    public SubOrgResult data;
}
