/*
 * Waybill account state read from the waybill page request: status code, description, site and
 * courier names, balance, and the balance-alarm settings. The status constants are shared with
 * HomeResponse.WaybillStatusInfo, and getTextStyle turns the current code into a label with a
 * color for display.
 */
package com.valdanor.deliver.home.bean;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;

import java.io.Serializable;

public class WayBillInfo implements Serializable {

    public static PatchInvoker efixTag;

    //电子面单状态 0 未开通 10 开通中（审核中）20 已开通 30 开通失败
    public static final int WAYBILL_STATUS_CODE_NOT_OPEN = 0;
    public static final int WAYBILL_STATUS_CODE_ON_GOING = 10;
    public static final int WAYBILL_STATUS_CODE_OPENED = 20;
    public static final int WAYBILL_STATUS_CODE_FAILED = 30;

    //电子面单状态
    public int waybill_status_code;

    public String waybill_status_desc;
    public String site_name;
    public String express_name;

    // 电子面单余额
    public int waybill_balance;

    // 告警开关状态 0-关闭  1-开启
    public int balance_alarm;

    // 告警提示文案
    public String balance_content;

    // 余额阈值
    public int balance_threshold;

    /**
     * True only for code 20; isNotOpend is true only for code 0, so codes 10 and 30 make both
     * false.
     */
    public boolean isOpend(){
        return waybill_status_code == WAYBILL_STATUS_CODE_OPENED;
    }

    public boolean isNotOpend(){
        return waybill_status_code == WAYBILL_STATUS_CODE_NOT_OPEN;
    }

    /**
     * Unless a patch supplies the result, the label text is always waybill_status_desc and only
     * the color varies with the code.
     */
    public TextStyle getTextStyle() {
        PatchResult patchResult = PatchProxy.proxy(this, efixTag, false, 1091);
        if (patchResult.accepted) {
            return (TextStyle) patchResult.result;
        }
        int statusCode = this.waybill_status_code;
        if (statusCode == WAYBILL_STATUS_CODE_ON_GOING) {
            return new TextStyle(this.waybill_status_desc, "#FD7D02", this.waybill_status_code);
        } else if (statusCode == WAYBILL_STATUS_CODE_OPENED) {
            return new TextStyle(this.waybill_status_desc, "", this.waybill_status_code);
        } else if (statusCode != WAYBILL_STATUS_CODE_FAILED) {
            return new TextStyle(this.waybill_status_desc, "#E53B43", this.waybill_status_code);
        } else {
            return new TextStyle(this.waybill_status_desc, "#E53B43", this.waybill_status_code);
        }
    }
}
