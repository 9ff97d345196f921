/*
 * Takes all behaviour unchanged from the parent WXPayEntryActivity and declares it under this
 * package.
 */
package com.valdanor.deliver.wxapi;

public class WXPayEntryActivity extends com.valdanor.pinduoduo.app_pay_mini.wechat.WXPayEntryActivity {

}
