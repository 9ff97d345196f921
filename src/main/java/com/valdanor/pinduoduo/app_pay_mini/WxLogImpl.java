/*
 * Routes the WeChat SDK's log calls to Logger2. Verbose, debug and info all go to Logger2.i, and
 * both warning and error go to Logger2.w, so nothing reaches Logger2.e.
 */
package com.valdanor.pinduoduo.app_pay_mini;

import com.tencent.mm.opensdk.utils.ILog;
import com.valdanor.core.log.Logger2;

public class WxLogImpl implements ILog {
    @Override
    public void v(String tag, String msg) {
        Logger2.i(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Logger2.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        Logger2.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Logger2.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Logger2.w(tag, msg);

    }
}
