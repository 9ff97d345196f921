/*
 * Receives Xiaomi push SDK callbacks. Pass-through, clicked and arrived messages are only logged
 * with their toString text. onCommandResult reads up to two command arguments and, when the result
 * code is 0, copies them into the instance fields for that command. For any other command it only
 * reads the reason. onReceiveRegisterResult reads the first argument and, for a successful
 * register command, hands it to MsgPushController.reportToken.
 */
package com.valdanor.deliver.push.xiaomi;

import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.push.MsgPushController;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.List;

public class XiaoMiMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "XiaoMiMessageReceiver";
    /**
     * These fields are written only by onCommandResult after a zero result code, and nothing in
     * this class reads them.
     */
    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        PLog.i(TAG, "onReceivePassThroughMessage is called. " + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        PLog.i(TAG, "onNotificationMessageClicked is called. " + message.toString());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        PLog.i(TAG, "onNotificationMessageArrived is called. " + message.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        PLog.i(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first argument, or null when the list is null or empty. cmdArg2 needs at least two
        // entries, so a one-element list gives cmdArg2 null.
        String cmdArg1 = ((arguments != null && SafeCollections.size(arguments) > 0) ? SafeCollections.get(arguments, 0) : null);
        String cmdArg2 = ((arguments != null && SafeCollections.size(arguments) > 1) ? SafeCollections.get(arguments, 1) : null);
        String log;
        // Commands match only by exact string. A nonzero result code leaves every field unchanged.
        if (SafeCollections.equals("register", command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        } else if (SafeCollections.equals("set-alias", command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if (SafeCollections.equals("unset-alias", command)) {
            // The unset variants write the argument into the same field as their set variants, so
            // each field holds the argument of the last successful command of either kind.
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if (SafeCollections.equals("set-account", command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
            }
        } else if (SafeCollections.equals("unset-account", command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
            }
        } else if (SafeCollections.equals("subscribe-topic", command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if (SafeCollections.equals("unsubscibe-topic", command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if (SafeCollections.equals("accept-time", command)) {
            if (message.getResultCode() == 0) {
                // accept-time carries the start in the first argument and the end in the second.
                // With a single argument, mEndTime becomes null.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            log = message.getReason();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        PLog.i(TAG, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && SafeCollections.size(arguments) > 0) ? SafeCollections.get(arguments, 0) : null);
        String log;
        if (SafeCollections.equals("register", command)) {
            long result = message.getResultCode();
            // Reduces the long code to its sign: -5 gives -1, 0 gives 0 and 70000003 gives 1. Only
            // an exact 0 counts as success.
            int rst = result < 0 ? -1 : result == 0 ? 0 : result > 0 ? 1 : 0;
            // A successful registration hands its id on, as the other vendors' token callbacks do.
            if (rst == 0) {
                MsgPushController.reportToken(cmdArg1);
            }
        } else {
            log = message.getReason();
        }
    }
}
