/*
 * Gson-mapped body of the invitation-info request: a nested info object, plus two constants naming
 * the values of its expire flag.
 */
package com.valdanor.foundation.basekit.user;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class InvitationResponse extends BaseHttpEntity {
    /**
     * VALID and EXPIRED are the two values of InvitationInfo.siteInviteExpireFlag, so compare that
     * field with these rather than with bare literals.
     */
    public static final int VALID = 0;
    public static final int EXPIRED = 1;

    public InvitationInfo data;

    /**
     * A field missing from the JSON stays null, or 0 for the flag. An absent flag therefore reads
     * as VALID, the same as an explicit 0.
     */
    public static class InvitationInfo {
        //下面是有效邀请的信息
        @SerializedName("invitee_name")
        public String inviteeName; // 邀请人
        @SerializedName("site_name")
        public String siteName; // 待加入站点
        @SerializedName("express_name")
        public String expressName; // 待加入快递公司
        @SerializedName("invitee_no")
        public String inviteeNo; // 邀请员工工号

        // 0=有效(邀请信息)，1=邀请链接过期(邀请信息)
        @SerializedName("site_invite_expire_flag")
        public int siteInviteExpireFlag;
    }

}
