/*
 * Decides when the app counts as actively used today, based on reported stat events. onResult
 * stamps the time of each qualifying page view and user_trace event into two per-instance fields.
 * Once both lie in the local calendar day of the current time, it stores that time as
 * app_last_open_time in the "ut" MMKV store and, if the AB flow allows, broadcasts a DAU update
 * message.
 */
package com.melvetor.android.common.stat.dau;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.melvetor.android.common.callback2.ResultCallback;
import com.melvetor.android.common.stat.EventStat;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 判断客户端上报数据，确定DAU的更新时机
 */
public class DauListener implements ResultCallback {
    private long lastPvTime = 0;
    private long lastUserTraceTime = 0;

    /**
     * Only user_trace events whose action is exactly one of these strings count; any other action,
     * including null, is ignored.
     */
    private final Set<String> allowedActions = new HashSet<>(Arrays.asList("1", "3", "4"));


    public DauListener() {
    }

    @Override
    public void onResult(Map<String, String> result) {
        // The time comes from TimeStamp's real local time unless NewAppConfig switches it to the
        // device clock.
        long now = NullUnboxGuard.unbox(TimeStamp.getRealLocalTime());
        if (NewAppConfig.useLocalTime()) {
            now = System.currentTimeMillis();
        }
        String op = SafeCollections.get(result, "op");
        if (TextUtils.equals(op, EventStat.EventOp.PV.label())) {
            String platform = SafeCollections.get(result, "platform");
            String pageSn = SafeCollections.get(result, "page_sn");
            // Page views from the widget platform or with page_sn 10288 are dropped and leave both
            // timestamps unchanged.
            if (TextUtils.equals(platform, "widget") || TextUtils.equals(pageSn, "10288")) {
                return;
            }
            lastPvTime = now;
            MmkvFactory.open("ut", true).putLong("app_last_pv_time", now);
        } else if (TextUtils.equals(op, EventStat.EventOp.EVENT.label())) {
            boolean valid = TextUtils.equals("user_trace", SafeCollections.get(result, "sub_op"));
            if (!valid) {
                return;
            }
            String action = SafeCollections.get(result, "action");
            if (action == null) {
                return;
            }
            if (!allowedActions.contains(action)) {
                return;
            }
            lastUserTraceTime = now;
        } else {
            return;
        }

        // Both fields start at 0 and are set only in memory, so a new listener must see at least
        // one page view and one user action before anything is written.
        if (lastPvTime == 0 || lastUserTraceTime == 0) {
            return;
        }

        // This is midnight of the current day in the default time zone, and the window runs a
        // fixed 86,400,000 ms from it. For example, at 15:00 with a page view at 09:00 today but
        // the last action at 23:00 yesterday, the check fails and nothing is written.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis();
        // 同一天内进行了用户点击等用户行为和pv
        if (lastPvTime >= startTime && lastPvTime < startTime + DateUtils.DAY_IN_MILLIS
                && lastUserTraceTime >= startTime && lastUserTraceTime < startTime + DateUtils.DAY_IN_MILLIS) {
            Logger2.info("Stat.DAUListener", "update app_last_open_time:%d", now);
            MmkvFactory.open("ut", true).putLong("app_last_open_time", now);
            boolean validFlow = AbTestManager.getAbTest().isFlowControl("ab_dau_message_5910", true);
            // 更新用户当天有效活跃信号
            if (validFlow) {
                MessageCenter.getInstance().send(new Message2("message_type_dau_update"), true);
            }
        }
    }
}
