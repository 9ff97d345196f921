/*
 * Holds the outcome of one payment, passed from WXPayEntryActivity and MiniPayActivity to the
 * caller's PayCallback. It is Serializable and carries a nested PayType enum that maps integer
 * codes to payment channels.
 */
package com.valdanor.pinduoduo.app_pay_mini;

import java.io.Serializable;

public class PayResultInfo implements Serializable {

    private PayType payType;
    /**
     * Values set in this package: 1 success, 2 failure, 3 cancel or back press, -1 timeout or
     * restore.
     */
    private int payResult;
    private int payResultCode;
    private String payResultString;
    private String openId;

    public void setPayType(PayType payType) {
        this.payType = payType;
    }

    /**
     * Unknown codes fall back to WX through fromCode, so setPayType(4) stores WX.
     */
    public void setPayType(int payType) {
        setPayType(PayType.fromCode(payType));
    }

    public void setPayResult(int payResult) {
        this.payResult = payResult;
    }

    public void setPayResultCode(int payResultCode) {
        this.payResultCode = payResultCode;
    }

    public void setPayResultString(String payResultString) {
        this.payResultString = payResultString;
    }

    public String getPayResultString() {
        return payResultString;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public int getPayResult() {
        return payResult;
    }

    /**
     * openId is left out of the text.
     */
    @Override
    public String toString() {
        return "PayResultInfo{" +
                "payType=" + payType +
                ", payResult=" + payResult +
                ", payResultCode=" + payResultCode +
                ", payResultString='" + payResultString + '\'' +
                '}';
    }

    public enum PayType implements Serializable {
        AliPay(1),
        WX(2),
        QQ(3),
        DirectDebit(5),
        Huabei(7),
        AliPayPassThrough(8);

        private int code;

        PayType(int code) {
            this.code = code;
        }

        /**
         * Linear scan over all constants; a code with no match returns WX rather than null or an
         * exception.
         */
        public static PayType fromCode(int code) {
            for (PayType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return WX;
        }
    }
}
