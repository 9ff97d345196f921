/*
 * Handles Titan push messages of biz type 10051, as the annotation declares, by reading a boolean
 * "enableIpv6" from the JSON body and passing it to Ipv6Manager.
 */
package com.melvetor.android.common.http;

import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.XLogger;
import com.valdanor.pinduoduo.basekit.http.dns.ipv6.Ipv6Manager;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;

import org.json.JSONObject;

@TitanHandler(biztypes = 10051, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = true)
public class IPV6PushHandler implements ITitanPushHandler {

  public IPV6PushHandler() {
  }

  @Override
  public boolean handleMessage(TitanPushMessage titanPushMessage) {
    if (titanPushMessage != null && titanPushMessage.msgBody != null) {
      try {
        XLogger.info("IPV6PushHandler", "titanPushMessage:%s", titanPushMessage);
        JSONObject jsonObject = new JSONObject(titanPushMessage.msgBody);
        // optBoolean returns false when the key is missing or the value cannot be read as a
        // boolean, so such a body turns IPv6 off.
        boolean enableIpv6 = jsonObject.optBoolean("enableIpv6");
        Ipv6Manager.getInstance().setIpv6Enabled(enableIpv6);
      } catch (Throwable e) {
        // A body that is not valid JSON lands here; the IPv6 setting is then left as it was.
        XLogger.info("IPV6PushHandler", e.getMessage());
      }
    }
    // Returns true for every message, including null ones and bodies that failed to parse.
    return true;
  }

}
