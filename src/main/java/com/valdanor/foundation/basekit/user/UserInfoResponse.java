/*
 * Gson-mapped body of the user-info request. data groups one block per area (SMS, company,
 * business flags, employee, platform contact, course module, post and delivery code) plus a logout
 * URL. Most flags are ints meaning 0 or 1, which YES and NO name; a few are booleans. A block that
 * is missing from the JSON stays null, so callers must null-check it before reading its fields.
 */
package com.valdanor.foundation.basekit.user;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class UserInfoResponse extends BaseHttpEntity {
    /**
     * YES and NO name the 1 and 0 values of the int flags, e.g. a main account is
     * BizInfo.mainAccountFlag == YES.
     */
    public static final int YES = 1;
    public static final int NO = 0;

    /**
     * Null when the response carried no data object; UserInfoApi still passes such a response to
     * UserPrefs.
     */
    public UserInfoData data;

    public static class UserInfoData {

        @SerializedName("sms_info")
        public SmsInfo smsInfo;
        /**
         * 公司信息
         */
        @SerializedName("company_info")
        public CompanyInfo companyInfo;
        @SerializedName("biz_info")
        public BizInfo bizInfo;
        /**
         * 退出登录地址
         */
        @SerializedName("logout_url")
        public String logoutUrl;
        //员工信息
        @SerializedName("emp_info")
        public EmpInfo empInfo;
        @SerializedName("platform_contact_info")
        public PlatformContactInfo platformContactInfo;

        @SerializedName("course_module_info")
        public CourseModuleInfo courseModuleInfo;

        @SerializedName("post_info")
        public PostInfo postInfo;

        /**
         * DeliveryCodeInfo is declared as a non-static inner class of UserInfoResponse, unlike the
         * static sibling blocks. Its delivery_biz_type shares its name with the form key that
         * UserInfoApi.checkDeliveryCodeShow posts.
         */
        @SerializedName("delivery_code_info")
        public DeliveryCodeInfo deliveryCodeInfo;

        /**
         * Nested inside UserInfoData, while the other blocks sit on the outer class, so code names
         * it UserInfoData.PlatformContactInfo.
         */
        public static class PlatformContactInfo {
            @SerializedName("show_flag")
            public boolean showFlag;
            @SerializedName("email")
            public String email;
        }
    }

    /**
     * A missing show_flag parses as false, so the module is hidden unless the server says
     * otherwise.
     */
    public static class CourseModuleInfo {

        //是否需要显示，true-显示，false-不显示
        @SerializedName("show_flag")
        public boolean showFlag;

        //模块对应的跳转地址
        @SerializedName("course_module_url")
        public String linkUrl;

    }

    /**
     * showFlag and openFlag are booleans that default to false, while postFlag is an int compared
     * with YES or NO.
     */
    public static class PostInfo {
        //只有当biz_info.person_auth_flag == 0时，该字段才有效。
        //true-显示岗位任职信息，false-不显示
        @SerializedName("show_flag")
        public boolean showFlag;
        // 是否开启岗位功能
        @SerializedName("open_flag")
        public boolean openFlag;
        //岗位接收调任发件开关 0-关闭，1-打开
        @SerializedName("post_flag")
        public int postFlag;
    }

    /**
     * Every flag here is an int. An absent one parses as 0, which equals NO, so a missing field
     * cannot be told apart from an explicit off. siteInviteFlag in particular reads NO whenever
     * personAuthFlag is 0.
     */
    public static class BizInfo {
        /**
         * 0=无人员实名信息，1=有人员实名信息
         */
        @SerializedName("person_auth_flag")
        public int personAuthFlag;

        /**
         * 入职开关状态 0-关， 1-开
         */
        @SerializedName("join_org_flag")
        public int joinOrgFlag;
        /**
         * 主账号标记 0-子账号（员工）， 1-主账号（站点负责人）
         */
        @SerializedName("main_account_flag")
        public int mainAccountFlag;

        /**
         * 是否开启了揽件费功能
         */
        @SerializedName("waybill_open_flag")
        public int waybillOpenFlag;

        /**
         * 是否开启了邀请功能 ，只有 person_auth_flag == 1 才有这个字段，0=未开启，1=开启
         */
        @SerializedName("site_invite_flag")
        public int siteInviteFlag;

    }

    /**
     * All fields are strings and null when absent; jobStatusDesc is null outside the joining
     * states, so null means there is no status label to show.
     */
    public static class CompanyInfo {
        /**
         * 站点描述
         */
        @SerializedName("site_name")
        public String siteName;

        /**
         * 企业描述
         */
        @SerializedName("express_name")
        public String expressName;

        /**
         * 员工工号
         */
        @SerializedName("emp_no")
        public String empNo;

        /**
         * 职位名称
         */
        @SerializedName("job_name")
        public String jobName;
        /**
         * 1、司机状态描述 "加入中"
         * 2、状态由入职状态控制，只有状态为新增 和 申请中 司机才是“加入中”,其他状态则返回null;
         */
        @SerializedName("job_status_desc")
        public String jobStatusDesc;
    }


    public static class EmpInfo {
        /**
         * The only constructor EmpInfo declares, so local code must pass the name and both ids.
         * sex, mobile, selected and modifyNameFlag then keep their Java defaults (null, false or
         * 0).
         */
        public EmpInfo(String name, long org_id, long emp_id) {
            empName = name;
            this.org_id = org_id;
            this.emp_id = emp_id;
        }

        /**
         * 员工姓名
         */
        @SerializedName("emp_name")
        public String empName;
        /**
         * 性别
         */
        @SerializedName("sex")
        public String sex;// 性别：M 男 F 女
        @SerializedName("mobile")
        public String mobile;
        /**
         * org_id and emp_id keep their snake_case names as Java fields, unlike empName, so code
         * accesses them as written.
         */
        @SerializedName("org_id")
        public long org_id;
        @SerializedName("emp_id")
        public long emp_id;
        /**
         * 选中状态
         */
        @SerializedName("selected")
        public boolean selected;
        /**
         * 昵称编辑限制标记
         */
        @SerializedName("modify_name_flag")
        public int modifyNameFlag;
    }

    /**
     * 调用短信开关
     */
    public static class SmsInfo {
        /**
         * 短信开关状态
         * -1 未知，0 开启，1 关闭
         */
        public int sms_status;
        /**
         * 客户是否能看到入口图标 true：看到，false:看不到入口
         */
        public boolean show_sms_entrance;
        /**
         * 链接地址,如果sms_status=0 值为account_url,1 值为opp_open_url
         */
        public String sms_account_url;
    }

    /**
     * 派件码使用详情
     */
    public class DeliveryCodeInfo {
        /**
         * 跳转URL，显示“了解详情”
         */
        @Deprecated
        public String delivery_code_url;
        /**
         * 是否显示全链路取件码入口
         */
        public String delivery_biz_type;
        /**
         * 是否显示派件码入口
         */
        @Deprecated
        public boolean show_flag;
    }
}
