/*
 * Receives profile reports from the native layer and logs them, then on a background thread parses
 * the JSON into a report structure and forwards it to the report manager. Type 101 becomes a
 * connection report built from single tag, field and value entries. Types 102 and 103 are passed
 * on whole as custom reports under fixed ids, and any other type is parsed but nothing is sent.
 * Any parse or conversion failure is caught and logged, so a bad payload drops only that one
 * report.
 */
package com.valdanor.basiccomponent.titan.jni;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.report.ReportManager;
import com.valdanor.core.log.XLogger;
import com.valdanor.pinduoduo.basekit.util.JsonUtils;

import java.util.HashMap;

public class NovaCallbackImpl implements C2Java.INovaCallback {
  private static final String TAG = "NovaCallbackImpl";
  /**
   * Channel-type code that marks a short link; every other channel type is reported as
   * TITAN_LONGLINK_V2.
   */
  private static final int SHORTLINK = 1;
  private static final int TITAN_LONGLINK_V2 = 6;

  @Override
  public void ReportNovaProfile(final int type, final  String reportjsonStr, boolean novaReally) {
    XLogger.info(TAG, "ReportNovaProfile:type:%d,reportjsonStr:%s", type, reportjsonStr);
    // Parsing and reporting run off the caller's thread, so the native callback returns before the
    // report is sent.
    ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
      @Override public void run() {
        if (!TextUtils.isEmpty(reportjsonStr)) {
          try {
            TitanTaskReportStructure reportData = JsonUtils.fromJson(reportjsonStr, TitanTaskReportStructure.class);
            if (reportData != null) {
              if (type == 101) {
                // These defaults hold only when the tags, fields or values maps are missing; if a
                // map exists but lacks t_vip or t_url, that value becomes null instead of the
                // empty string.
                String url = "";
                String vip = "";
                String cmtCode = "0";
                String connType = "0";
                long costTime = 0;
                long sendLen = 0;
                long recvLen = 0;
                if (reportData.tags != null) {
                  if (reportData.tags.get("t_code") != null) {
                    cmtCode = reportData.tags.get("t_code");
                  }
                  vip = reportData.tags.get("t_vip");
                }
                if (reportData.fileds != null) {
                  if (reportData.fileds.get("t_channeltype") != null) {
                    connType = reportData.fileds.get("t_channeltype");
                  }
                  url = reportData.fileds.get("t_url");
                }
                if (reportData.values != null) {
                  if (reportData.values.get("tv_transfer") != null) {
                    costTime = reportData.values.get("tv_transfer");
                  }
                  if (reportData.values.get("tv_sendsize") != null) {
                    sendLen = reportData.values.get("tv_sendsize");
                  }
                  if (reportData.values.get("tv_recvsize") != null) {
                    recvLen = reportData.values.get("tv_recvsize");
                  }
                }

                // For example, a t_channeltype of "1" gives 1, while "0" (the default) or "3"
                // gives 6; a non-numeric code throws here, and the catch below skips the report.
                int realConnType = (Integer.parseInt(connType) == SHORTLINK) ? SHORTLINK : TITAN_LONGLINK_V2;
                int realCmtCode = Integer.parseInt(cmtCode);

                ReportManager.getInstance().reportConnection(url, "", vip, "", realCmtCode, realConnType,
                        costTime, sendLen, recvLen, false, "2");

                XLogger.debug(TAG, "reportNova:url:%s,vip:%s,realCmtCode:%d,realConnType:%d,cost:%s,sendLen:%d,recvLen:%d", url, vip, realCmtCode, realConnType, costTime, sendLen, recvLen);


              } else if (type == 102) {
                ReportManager.getInstance().reportCustom(10592L, reportData.tags, reportData.fileds, reportData.values);


              } else if(type == 103) {
                ReportManager.getInstance().reportCustom(10593L, reportData.tags, reportData.fileds, reportData.values);
              }
            }
          } catch (Throwable e) {
            XLogger.error(TAG, "ReportNovaProfile:e:%s", e.getMessage());
          }
        }
      }
    });

  }
}
