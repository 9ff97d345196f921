package com.valdanor.deliver.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valdanor.deliver.wxapi.WXPayEntryActivity;
import com.valdanor.pinduoduo.app_pay_mini.MiniPayActivity;
import com.valdanor.testing.ReturningApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The web page's WeChat modules (the WeChat open SDK, with WeChat not installed on this phone):
 * sharing and opening a mini program answer the SDK's "not installed"; a payment goes through the
 * pay screen (app_pay_mini), which can't start it and closes unpaid, and the pay entry screen that
 * WeChat answers to takes no answer that is not WeChat's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class WebWeChatJobTest {
    private WebPage page;

    @Before
    public void setUp() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        page = WebPage.open(from, "https://take-api.deliver.example/station/recharge");
    }

    @Test
    public void wxShareAnswersThatWeChatIsNotInstalled() throws Exception {
        JSONObject reply = page.call("wxShare", 1, "{\"params\":{\"type\":1,\"text\":\"城东站取件码 8-2-1003\"}}");
        assertFalse(reply.getBoolean("success"));
        assertEquals(-1, reply.getInt("code"));
        assertEquals("wechat not installed", reply.getString("msg"));
    }

    @Test
    public void wxLaunchMiniProgramAnswersThatWeChatIsNotInstalled() throws Exception {
        JSONObject reply = page.call("wxLaunchMiniProgram", 1, "{\"userName\":\"gh_d43f693ca31f\",\"path\":\"pages/index\",\"miniProgramType\":0}");
        assertFalse(reply.getBoolean("success"));
        assertEquals(10001, reply.getInt("code"));
    }

    @Test
    public void wxPayOpensThePayScreenWhichClosesUnpaid() throws Exception {
        String request = "{\"type\":2,\"params\":{\"appid\":\"wx0f1e2d3c4b5a6978\",\"partnerid\":\"1900000109\","
                + "\"prepayid\":\"wx201410272009395522657a690389285100\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}}";
        page.invoke("wxPay", 1, request);

        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(MiniPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new JSONObject(request).toString(), new JSONObject(intent.getStringExtra("extra_request")).toString());
        // WeChat is not installed: the SDK refuses to register the app, so the pay never starts.
        MiniPayActivity pay = Robolectric.buildActivity(MiniPayActivity.class, intent).setup().get();
        assertTrue(pay.isFinishing());

        // A "paid" answer sent to the pay entry screen by another app (through the SDK's message
        // channel) is not WeChat's: the screen refuses it and closes, and no payment is reported.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        resp.prepayId = "wx201410272009395522657a690389285100";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=WX_APP_ID";
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        assertNull(page.evaluated("onXJsApiResponse", "identifier", 1));
    }
}
