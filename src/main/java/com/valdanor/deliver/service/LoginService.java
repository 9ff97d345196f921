/*
 * Application service that listens on the message center for the logout broadcast and, when it
 * arrives, calls the shared logout routine with the application context. Registration happens in
 * onCreate, so messages sent before the service is created are not seen here.
 */
package com.valdanor.deliver.service;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.service.AppService;
import com.valdanor.foundation.basekit.service.ServiceManager;
import com.valdanor.foundation.basekit.utils.LoginCheckUtil;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.util.Arrays;

public class LoginService extends AppService implements MessageReceiver {
    public static LoginService getInstance() {
        return ServiceManager.getService(LoginService.class);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        MessageCenter.getInstance().register(this, Arrays.asList("message_login_out"));
    }

    @Override
    public void onReceive(Message2 message2) {
        // Other names are ignored; the logout uses the current application rather than an
        // activity, so no screen needs to be alive.
        if (TextUtils.equals(message2.name, "message_login_out")) {
            PLog.i("LoginService", "receive login out message");
            LoginCheckUtil.logout(PddActivityThread.currentApplication());
        }
    }
}
