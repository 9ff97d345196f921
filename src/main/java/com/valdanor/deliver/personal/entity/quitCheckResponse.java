/*
 * Pre-resignation check result: data holds two int flags, each 1 when its condition is met and 0
 * when not.
 */
package com.valdanor.deliver.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

/**
 * 申请离职前的检查数据
 */
public class quitCheckResponse extends BaseHttpEntity {
    /**
     * Values of the QuitCheckData flags; compare against these because the flags are ints, not
     * booleans.
     */
    public static final int YES = 1;
    public static final int NO = 0;

    /**
     * Null when the body has no data object.
     */
    public QuitCheckData data;

    public static class QuitCheckData {
        /**
         * 运单累计金额结算结果，1-满足条件，0-不满足条件
         */
        @SerializedName("waybill_balance_zero_flag")
        public int waybillBalanceZeroFlag;

        /**
         * 离职次数结果，1-满足条件，0-不满足条件
         */
        @SerializedName("resign_times_pass_flag")
        public int resignTimesPassFlag;
    }
}
