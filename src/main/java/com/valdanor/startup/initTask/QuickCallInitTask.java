/*
 * Installs the startup module's networking delegates: DnsNetworkState gets the DnsDelegateImpl
 * class, not an instance, and QuickCallBizLogic gets a new QuickCallBizDelegateImpl. The
 * application argument is not used.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.http.dns.DnsNetworkState;
import com.valdanor.startup.core.DnsDelegateImpl;
import com.valdanor.startup.core.QuickCallBizDelegateImpl;

public class QuickCallInitTask implements InitTask {
    @Override
    public void init(Application application) {
        DnsNetworkState.getInstance().setDnsDelegate(DnsDelegateImpl.class);
        QuickCallBizLogic.getInstance().setIquickCallBizDelegate(new QuickCallBizDelegateImpl());

    }

}
