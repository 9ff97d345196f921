/*
 * Checks in child processes whether a "user_token_changed" message really brings a new access
 * token. onTokenUpdated stores a baseline token and registers the receiver. Each message compares
 * that baseline with PddUser.getAccessToken: an unchanged, non-empty token is reported as a failed
 * refresh, and otherwise the current token becomes the new baseline. Once ab_token_monitor_70500
 * is off, the next message unregisters the receiver.
 */
package com.melvetor.android.common.auth;

import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessState;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.track.api.report.params.error.ErrorReportParamsBuilder;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.startup.ExpHelper;

import java.util.HashMap;
import java.util.Map;

public class TokenRefreshStrategy {

    private static String tokenMonitorKey = "ab_token_monitor_70500";
    /**
     * Baseline token shared by onTokenUpdated and the receiver; it is set only in child processes.
     */
    private static String currentToken;

    private static MessageReceiver tokenReceiver = new MessageReceiver() {
        @Override
        public void onReceive(Message2 message) {
            if (ExpHelper.getExpFlag(tokenMonitorKey, false)) {
                // For example, with a baseline of "t1", a token still reading "t1" is a failure,
                // while "t2" becomes the new baseline. An empty baseline always counts as success.
                if (!TextUtils.isEmpty(currentToken)
                        && TextUtils.equals(currentToken, PddUser.getAccessToken())) {
                    reportRefreshFailure();
                    Logger2.info("Pdd.PDDUserTokenRefreshStrategy", "receive token change message. refresh failed");
                } else {
                    currentToken = PddUser.getAccessToken();
                    Logger2.info("Pdd.PDDUserTokenRefreshStrategy", "receive token change message. refresh success");
                }
            } else {
                MessageCenter.getInstance().unregister(tokenReceiver, "user_token_changed");
            }
        }
    };

    private static void reportRefreshFailure() {
        // A separate flag, defaulting to on, gates the report, which goes out as module 30019,
        // code 70500, with the process name.
        if (ExpHelper.getExpFlag("ab_token_refresh_failed_monitor_70500", true)) {
            Map<String, String> extrasMap = new HashMap<>(1);
            SafeCollections.put(extrasMap, "cur_prcs_name", ProcessState.processName);
            EventTracker.errorReporter().report(new ErrorReportParamsBuilder().setModule(30019).setErrorCode(70500).setExtras(extrasMap).setErrorMsg(ProcessState.processName + " token refresh failed").build());
        }
    }

    /**
     * The main process never stores a baseline or registers, so messages there are not monitored.
     */
    public static void onTokenUpdated(String latestToken) {
        if (ExpHelper.getExpFlag(tokenMonitorKey, false)) {
            /**
             * 子进程才记录token用于判断一致性
             */
            if (!ProcessState.isMainProcess()) {
                currentToken = latestToken;
                MessageCenter.getInstance().register(tokenReceiver, "user_token_changed");
            }
        }
    }
}
