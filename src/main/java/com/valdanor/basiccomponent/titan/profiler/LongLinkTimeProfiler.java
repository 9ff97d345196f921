/*
 * Records wall-clock timestamps for each stage of bringing up a long link: process setup, Titan
 * creation, DNS, TCP connect and session setup. Callers invoke the stage hooks in that order, and
 * a hook that finds an earlier stage unset only logs an error and still records. Each session end
 * triggers report, which turns the timestamps into spans measured from Titan creation plus
 * per-stage costs, clamps negative spans to zero and logs the raw values. It then clears the TCP
 * and session timestamps so the next attempt is measured fresh, while DNS, creation and setup
 * timestamps survive.
 */
package com.valdanor.basiccomponent.titan.profiler;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.Titan;

import java.util.HashMap;
import java.util.Map;

/**
 * LongLinkTimeProfiler 统计一次长链从DNS、tcp建立到Session建立完成的详细时间。
 */
public class LongLinkTimeProfiler {
  private static final String TAG = "LongLinkTimeProfiler";
  /**
   * Timestamps are epoch milliseconds, with 0 meaning not yet recorded; the first* variants keep
   * the earliest event since the last report, while the plain ones keep the latest.
   */
  private long firstTcpBeginTime;
  private long firstTcpFailTime;
  private long firstTcpSuccTime;

  private long titanCreateTime;
  private long tcpBeginTime;
  private long tcpFailTime;
  private long tcpSuccTime;

  private long sessionBeginTime;
  private long sessionFailTime;
  private long sessionSuccTime;

  private long firstSessionBeginTime;
  private long firstSessionFailTime;
  private long firstSessionSuccTime;

  private long dnsBeginTime;
  private long dnsFailTime;
  private long dnsSuccTime;

  private long mainProcessSetupTime;
  /**
   * True from setup or creation until the next report, so only the first report after either call
   * is tagged firstReport=true.
   */
  boolean firstReport;

  public void onMainProcessSetUp() {
    firstReport = true;
    PLog.v(TAG, "onMainProcessSetUp...");
    // A repeated call logs the old value but still overwrites it with the current time.
    if (mainProcessSetupTime != 0) {
      PLog.e(TAG, "mainProcessSetupTime already setup, %d", mainProcessSetupTime);
    }
    mainProcessSetupTime = System.currentTimeMillis();
  }

  public void onTitanCreateCalled() {
    firstReport = true;
    PLog.v(TAG, "onTitanCreateCalled...");
    if (titanCreateTime != 0) {
      PLog.e(TAG, "titanCreateTime already setup, %d", titanCreateTime);
    }
    if (mainProcessSetupTime == 0) {
      PLog.e(TAG, "onTitanCreateCalled but mainProcessSetupTime==0");
    }
    titanCreateTime = System.currentTimeMillis();
  }

  /**
   * Used when only a duration is known: the begin time is computed back from now, e.g. now=5000
   * and cost=300 give begin 4700 and success or failure at 5000, and a cost at or above now gives
   * begin 0. Once any DNS begin is recorded, further calls are ignored.
   */
  public void onLongLinkDnsCost(boolean succ, long cost) {
    PLog.v(TAG, "onLongLinkDnsCost ..." + "succ:" + succ + ", cost:" + cost);
    if (dnsBeginTime > 0) {
      return;
    }
    long now = System.currentTimeMillis();
    dnsBeginTime = (now > cost ? (now-cost) : 0);
    if (succ) {
      dnsSuccTime = now;
    } else {
      dnsFailTime = now;
    }
  }

  public void onLongLinkDnsBegin() {
    PLog.v(TAG, "onLongLinkDnsBegin...");
    // Once both a DNS begin and a success are recorded, later DNS rounds are ignored, and since
    // report never clears DNS fields this lasts for the object's lifetime.
    if (dnsBeginTime != 0 && dnsSuccTime != 0) {
      PLog.d(TAG, "onLongLinkDnsBegin, but already succ before, ignore!");
      return;
    }
    if (titanCreateTime == 0 || mainProcessSetupTime == 0) {
      PLog.e(TAG, "onLongLinkDnsBegin but (mainProcessTime:%d, titanCreateTime:%d)", mainProcessSetupTime, titanCreateTime);
    }
    long now = System.currentTimeMillis();
    dnsBeginTime = now;
  }

  public void onLongLinkDnsEnd(boolean succ) {
    PLog.v(TAG, "onLongLinkDnsEnd..." + succ);
    if (dnsBeginTime != 0 && dnsSuccTime != 0) {
      PLog.d(TAG, "onLongLinkDnsBegin, but already succ before, ignore!");
      return;
    }
    if (titanCreateTime == 0 || mainProcessSetupTime == 0 || dnsBeginTime == 0) {
      PLog.e(TAG, "onLongLinkDnsEnd but (mainProcessTime:%d, titanCreateTime:%d, dnsBeginTime:%d)", mainProcessSetupTime, titanCreateTime, dnsBeginTime);
    }
    if (succ) {
      dnsSuccTime = System.currentTimeMillis();
    } else {
      dnsFailTime = System.currentTimeMillis();
    }
  }

  public void onLongLinkTcpStart() {
    PLog.v(TAG, "onLongLinkTcpStart...");
    if (titanCreateTime == 0 || mainProcessSetupTime == 0) {
      PLog.e(TAG, "onLongLinkTcpStart but (mainProcessTime:%d, titanCreateTime:%d)", mainProcessSetupTime, titanCreateTime);
    }
    long now = System.currentTimeMillis();
    // Keeping only the first begin lets report measure from the first attempt even when reconnects
    // move tcpBeginTime forward.
    if (firstTcpBeginTime == 0) {
      firstTcpBeginTime = now;
    }
    tcpBeginTime = now;
  }

  public void onLongLinkTcpEnd(boolean succ) {
    PLog.v(TAG, "onLongLinkTcpEnd..." + succ);
    if (titanCreateTime == 0 || mainProcessSetupTime == 0 || tcpBeginTime == 0) {
      PLog.e(TAG, "onLongLinkDnsBegin but (mainProcessTime:%d, titanCreateTime:%d, tcpStartTime:%d)", mainProcessSetupTime, titanCreateTime, tcpBeginTime);
    }
    long now = System.currentTimeMillis();
    if (succ) {
      if (firstTcpSuccTime == 0) {
        firstTcpSuccTime = now;
      }
      tcpSuccTime = now;
    } else {
      if (firstTcpFailTime == 0) {
        firstTcpFailTime = now;
      }
      tcpFailTime = now;
    }
  }

  public void onLongLinkSessionBegin(boolean longlink) {
    PLog.v(TAG, "onLongLinkSessionBegin..." + longlink);
    if (titanCreateTime == 0 || mainProcessSetupTime == 0 || tcpSuccTime == 0) {
      PLog.e(TAG, "onLongLinkSessionBegin but (mainProcessTime:%d, titanCreateTime:%d, tcpSuccTime:%d)", mainProcessSetupTime, titanCreateTime, tcpSuccTime);
    }
    long now = System.currentTimeMillis();
    if (firstSessionBeginTime == 0) {
      firstSessionBeginTime = now;
    }
    sessionBeginTime = now;
  }

  public void onLongLinkSessionEnd(boolean isDefaultSession, boolean succ) {
    PLog.v(TAG, "onLongLinkSessionBegin..." + isDefaultSession + ", " + succ);
    if (titanCreateTime <= 0 || mainProcessSetupTime <= 0 ) {
      PLog.e(TAG, "onLongLinkSessionEnd but (mainProcessTime:%d, titanCreateTime:%d, tcpSuccTime:%d, sessionBeginTime:%d)", mainProcessSetupTime, titanCreateTime, tcpSuccTime, sessionBeginTime);
      errorTrack(String.format("onLongLinkSessionEnd but (mainProcessTime:%d, titanCreateTime:%d, tcpSuccTime:%d, sessionBeginTime:%d)", mainProcessSetupTime, titanCreateTime, tcpSuccTime, sessionBeginTime));
    }
    long now = System.currentTimeMillis();
    // A session end without a begin uses now as the begin, so the session's own cost is 0 in this
    // report.
    if (sessionBeginTime <= 0) {
      sessionBeginTime = now;
      PLog.i(TAG, "sessionBeginTime is not set, use now instead.");
    }
    if (succ) {
      if (firstSessionSuccTime == 0) {
        firstSessionSuccTime = now;
      }
      sessionSuccTime = now;
    } else {
      if (firstSessionFailTime == 0) {
        firstSessionFailTime = now;
      }
      sessionFailTime = now;
    }
    // Every session end, success or failure, produces one report.
    report();
  }

  private void report() {
    long titanCreateFromSetupSpan, dnsBeginFromCreateSpan, dnsSuccOrEndFromCreateSpan, tcpBeginFromCreateSpan, tcpSuccOrEndFromCreateSpan, sessionBeginFromCreateSpan, sessionSuccOrEndFromCreateSpan;
    long dnsSuccCost, tcpSuccCost, sessionSuccCost, dnsFailCost, tcpFailCost,sessionFailCost;
    // Without a valid setup and creation time (both set, creation not earlier than setup), nothing
    // is computed and the timestamps are not cleared.
    if (titanCreateTime > 0 && mainProcessSetupTime > 0 && titanCreateTime >= mainProcessSetupTime) {
      titanCreateFromSetupSpan = titanCreateTime - mainProcessSetupTime;
      // Example with creation at 1000, DNS begin at 1200 and success at 1350: begin span 200,
      // success cost 150, end span 350.
      dnsBeginFromCreateSpan = (dnsBeginTime > titanCreateTime ? dnsBeginTime - titanCreateTime : 0);
      dnsSuccCost = (dnsSuccTime > dnsBeginTime ? dnsSuccTime - dnsBeginTime : 0);
      dnsFailCost = (dnsFailTime > 0 && dnsFailTime > dnsBeginTime ? dnsFailTime -dnsBeginTime :0);
      // The later of success and failure is taken as the end; if neither was recorded the result
      // is negative and is clamped to 0 when stored.
      dnsSuccOrEndFromCreateSpan = (dnsSuccTime > dnsFailTime ? dnsSuccTime -titanCreateTime : dnsFailTime - titanCreateTime);
      tcpBeginFromCreateSpan = (firstTcpBeginTime > titanCreateTime ? firstTcpBeginTime - titanCreateTime : 0);

      // Costs pair the latest end with the latest begin, so they describe the final attempt, not
      // the total since the first.
      tcpSuccCost = (tcpSuccTime > tcpBeginTime ? tcpSuccTime - tcpBeginTime : 0);
      tcpFailCost = (tcpFailTime > 0 && tcpFailTime > tcpBeginTime ? tcpFailTime - tcpBeginTime : 0);
      tcpSuccOrEndFromCreateSpan = (tcpSuccTime > tcpFailTime ? tcpSuccTime - titanCreateTime : tcpFailTime - titanCreateTime);
      sessionBeginFromCreateSpan = (firstSessionBeginTime > titanCreateTime ? firstSessionBeginTime - titanCreateTime : 0);

      sessionSuccCost = (sessionSuccTime > sessionBeginTime ? sessionSuccTime - sessionBeginTime : 0);
      // A success more than 60 seconds after the session began is treated as unreliable and
      // reported as 0.
      if (sessionSuccCost > 60 * 1000) {
        PLog.e(TAG, "may auth session on a already connection, modify sessionSuccCost(%d)", sessionSuccCost);
        sessionSuccCost = 0;
      }
      sessionFailCost = (sessionFailTime > 0 && sessionFailTime > sessionBeginTime ? sessionFailTime - sessionBeginTime : 0);
      sessionSuccOrEndFromCreateSpan = (sessionSuccTime > sessionFailTime ? sessionSuccTime - titanCreateTime : sessionFailTime - titanCreateTime);
    } else {
      PLog.e(TAG, "invalid time, titanCreateTime:%d, mainProcessSetupTime:%d, return;", titanCreateTime, mainProcessSetupTime);
      errorTrack(String.format("invalid time, titanCreateTime:%d, mainProcessSetupTime:%d, return;", titanCreateTime, mainProcessSetupTime));
      return;
    }
    Map<String, Float> dataMap = new HashMap<String, Float>();
    Map<String, String> tagMap = new HashMap<String, String>();

    dataMap.put("titanCreateFromProcessSetupSpan", (float) (titanCreateFromSetupSpan < 0 ? 0 : titanCreateFromSetupSpan));
    dataMap.put("dnsBeginFromCreateSpan", (float) (dnsBeginFromCreateSpan < 0 ? 0 : dnsBeginFromCreateSpan));
    dataMap.put("dnsEndFromCreateSpan", (float)(dnsSuccOrEndFromCreateSpan < 0 ? 0 : dnsSuccOrEndFromCreateSpan));
    dataMap.put("tcpBeginFromCreateSpan", (float)(tcpBeginFromCreateSpan < 0 ? 0 : tcpBeginFromCreateSpan));
    dataMap.put("tcpEndFromCreateSpan", (float)(tcpSuccOrEndFromCreateSpan < 0 ? 0 : tcpSuccOrEndFromCreateSpan));
    dataMap.put("sessionBeginFromCreateSpan", (float)(sessionBeginFromCreateSpan < 0 ? 0 : sessionBeginFromCreateSpan));
    dataMap.put("sessionEndFromCreateSpan", (float)(sessionSuccOrEndFromCreateSpan < 0 ? 0 : sessionSuccOrEndFromCreateSpan));

    // These differences measure from the first TCP begin; e.g. a first TCP begin at span 400 and a
    // TCP end at span 650 give 250.
    dataMap.put("tcpEndFromTcpBeginSpan",(float)((tcpSuccOrEndFromCreateSpan - tcpBeginFromCreateSpan < 0 ? 0 : tcpSuccOrEndFromCreateSpan - tcpBeginFromCreateSpan)));
    dataMap.put("sessionBeginFromTcpBeginSpan",(float)((sessionBeginFromCreateSpan - tcpBeginFromCreateSpan < 0 ? 0 : sessionBeginFromCreateSpan - tcpBeginFromCreateSpan)));
    dataMap.put("sessionEndFromTcpBeginSpan",(float)(((sessionSuccOrEndFromCreateSpan - tcpBeginFromCreateSpan) < 0 ? 0 : (sessionSuccOrEndFromCreateSpan - tcpBeginFromCreateSpan))));

    dataMap.put("dnsSuccCost", (float)(dnsSuccCost));
    // Failure costs are added only when positive, while success costs are always present, possibly
    // as 0.
    if (dnsFailCost > 0) {
      dataMap.put("dnsFailCost", (float)(dnsFailCost));
    }
    dataMap.put("tcpSuccCost", (float)(tcpSuccCost));
    if (tcpFailCost > 0) {
      dataMap.put("tcpFailCost", (float)(tcpFailCost));
    }
    dataMap.put("sessionSuccCost", (float)(sessionSuccCost));
    if (sessionFailCost > 0) {
      dataMap.put("sessionFailCost", (float)(sessionFailCost));
    }

    tagMap.put("firstReport", firstReport ? "true" : "false");

    if (Titan.getReporter() == null) {
      PLog.i(TAG, "WARNING: you must set titan reporter first!");
    }
    // Cleared here so later reports are tagged false until setup or creation is called again.
    firstReport = false;

    PLog.i(TAG, "first tcp(%d, %d, %d), tcp(%d, %d, %d), dns(%d, %d, %d), first session(%d, %d, %d), session(%d, %d, %d)"
        , firstTcpBeginTime, firstTcpFailTime, firstTcpSuccTime,
        tcpBeginTime, tcpFailTime, tcpSuccTime,
        dnsBeginTime, dnsFailTime, dnsSuccTime,
        firstSessionBeginTime, firstSessionFailTime, firstSessionSuccTime,
        sessionBeginTime, sessionFailTime, sessionSuccTime);
    // Only TCP and session fields are reset; DNS, creation and setup times carry into the next
    // report.
    firstTcpBeginTime = 0;
    firstTcpFailTime = 0;
    firstTcpSuccTime = 0;
    tcpBeginTime = 0;
    tcpFailTime = 0;
    tcpSuccTime = 0;

    firstSessionBeginTime = 0;
    firstSessionFailTime = 0;
    firstSessionSuccTime = 0;
    sessionBeginTime = 0;
    sessionFailTime = 0;
    sessionSuccTime = 0;
  }

  /**
   * Wraps the message in a single errMsg entry and logs it when a reporter is set; otherwise only
   * a warning is logged.
   */
  private void errorTrack(String errorMsg) {
    if (Titan.getReporter() != null) {
      Map<String, String> dataMap = new HashMap<String, String>();
      dataMap.put("errMsg", errorMsg);
      PLog.e(TAG,"dataMap:%s", dataMap.toString());
    } else {
      PLog.i(TAG, "WARNING: you must set titan reporter first!");
    }
  }
}
