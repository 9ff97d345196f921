/*
 * Turns app messages, push acknowledgements and network changes into timestamped JSON events and
 * hands each one to a content provider through ContentResolver.call. onReceive, onPushMsgHandled
 * and onPushMsgConfirmed build the message and a network description, and sendEvent posts the
 * serialization and the provider call to a shared handler. The connected flag, the local socket
 * address and the last seen network type are static, so every instance reads and writes the same
 * values. onConnectionChanged and onLocalSocketChanged keep that state current, and
 * describeNetwork reads it when building the detail text.
 */
package com.melvetor.android.common.debug;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.comm.NetStatusUtil;
import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.core.log.XLogger;
import com.valdanor.pinduoduo.arch.foundation.internal.util.GsonUtil;
import com.valdanor.pinduoduo.basekit.ContextHolder;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.thread.handler.HandlerProvider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class UserTrailsMonitor implements ITitanPushMessageStatusListener, MessageReceiver, ConnectionStatusChangeListener {
    private static final AtomicBoolean foreground = new AtomicBoolean(false);
    private static final AtomicBoolean connected = new AtomicBoolean(false);
    private static final AtomicInteger trailCount = new AtomicInteger(0);
    /**
     * -2 matches no case in getNetTypeName, so it shows as "UNKNOWN" until a NETWORK_STATUS_CHANGE
     * message reports a different type.
     */
    private static final AtomicInteger networkType = new AtomicInteger(-2);
    /**
     * Written by onLocalSocketChanged and read by describeNetwork; volatile makes the latest write
     * visible to other threads.
     */
    private static volatile String localIp = "";
    private static volatile int localPort = 0;

    @Override
    public void onReceive(Message2 appMessage) {
        try {
            String message = appMessage.name;
            if (TextUtils.equals(message, "APP_FOREGROUND_CHANGED")) {
                // getBoolean throws JSONException when "state" is missing or not a boolean; the
                // catch below logs it and no event is sent.
                boolean foreground_ = appMessage.payload.getBoolean("state");
                if (foreground_) {
                    sendEvent(1, "前台", describeNetwork());
                } else {
                    sendEvent(1, "后台", describeNetwork());
                }
                XLogger.info("UserTrailsMonitor", "foreground:" + foreground_);
            } else if (TextUtils.equals(message, "NETWORK_STATUS_CHANGE")) {
                int type = NetStatusUtil.getNetType(ContextHolder.getContext());

                // Only a change of type emits an event (type 2), so repeated messages with the
                // same type are dropped; for example, stored 0 and new 10 give "WIFI → LTE".
                if (type != networkType.get()) {
                    int previousType = networkType.get();
                    networkType.set(type);
                    String log = String.format("%s → %s", getNetTypeName(previousType), getNetTypeName(type));
                    sendEvent(2, log, describeNetwork());
                    XLogger.info("UserTrailsMonitor", "network type change:" + log);
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; any other exception thrown while handling the
            // message propagates to the caller.
            XLogger.info("UserTrailsMonitor", "try send message error. e:" + e.getMessage());
        }
    }

    /**
     * Work is deferred to the handler, so connected is read when the Runnable runs, while
     * detailMsg was built at call time; the two can reflect different moments.
     */
    private void sendEvent(int eventType, String eventMsg, String detailMsg) {
        HandlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UtEvent event = new UtEvent();
                event.eventType = eventType;
                event.timeStamp = System.currentTimeMillis();
                event.eventMsg = eventMsg;
                event.connected = connected.get();
                event.detailMsg = detailMsg;

                // Gson writes the fields under their SerializedName keys, producing an object with
                // event_type, time_stamp, event_msg, long_link_status and detail_msg.
                String contentString = GsonUtil.safeGson().create().toJson(event);

                Bundle bundle = new Bundle();
                bundle.putString("business", "UserTrails");
                bundle.putString("key", "UserTrails");
                bundle.putString("value", contentString);

                Uri uri = Uri.parse("content://trails.bridge.example");

                Context context = ContextHolder.getContext();

                // With no context the event is dropped without a log entry.
                if (context != null) {
                    try {
                        // Any exception from the provider call is logged and the event is lost;
                        // nothing is retried.
                        context.getContentResolver().call(uri, "business_data", null, bundle);
                    } catch (Exception e) {
                        XLogger.info("UserTrailsMonitor", e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onPushMsgHandled(String msgId, boolean ack) {
        // describeNetwork ends with a newline, so the message id and ack flag follow on their own
        // lines.
        sendEvent(3, "Push Handled.", describeNetwork() + "msgId: " + msgId + "\nHandled: " + ack);
    }

    @Override
    public void onPushMsgConfirmed(String msgId, boolean ack) {
        sendEvent(3, "Push Confirmed.", describeNetwork() + "msgId: " + msgId + "\nConfirmed: " + ack);
    }

    /**
     * The link counts as connected from status 4 through a started or successful session, as
     * LongLinkBackGroundStatusMonitor groups them; a failed session or any other status does not.
     */
    @Override
    public void onConnectionChanged(int status) {
        connected.set(status == Titan.LONGLINK_STATUS_CONNECTED || status == Titan.LONGLINK_STATUS_SESSION_UNKNOW
                || status == Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH || status == Titan.LONGLINK_STATUS_SESSION_DONE_AUTH);
    }

    @Override
    public void onLocalSocketChanged(String localIp, int localPort) {
        // Stored whether or not the link is connected; describeNetwork prints them only while
        // connected is true.
        UserTrailsMonitor.localIp = localIp;
        UserTrailsMonitor.localPort = localPort;
    }

    /**
     * Builds three newline-terminated lines, for example "Network-Type: WIFI\nLocal-Ip:
     * …\nLocal-Port: …\n", and leaves the IP and port values blank while not connected.
     */
    public String describeNetwork() {
        StringBuilder builder = new StringBuilder();

        builder.append("Network-Type: ").append(getNetTypeName(networkType.get())).append("\n");
        if (connected.get()) {
            builder.append("Local-Ip: ").append(localIp).append("\n");
            builder.append("Local-Port: ").append(localPort).append("\n");
        } else {
            builder.append("Local-Ip: ").append("\n");
            builder.append("Local-Port: ").append("\n");
        }

        return builder.toString();
    }

    /**
     * Maps codes -1 through 10 to fixed labels; any other code, including the initial -2, yields
     * "UNKNOWN".
     */
    public static String getNetTypeName(int type) {
        StringBuilder netType = new StringBuilder();
        switch (type) {
            case -1:
                netType.append("无网络");
                break;
            case 0:
                netType.append("WIFI");
                break;
            case 1:
                netType.append("UNINFT");
                break;
            case 2:
                netType.append("UNIWAP");
                break;
            case 3:
                netType.append("WAP_3G");
                break;
            case 4:
                netType.append("NET_3G");
                break;
            case 5:
                netType.append("CMWAP");
                break;
            case 6:
                netType.append("CMNET");
                break;
            case 7:
                netType.append("CTWAP");
                break;
            case 8:
                netType.append("CTNET");
                break;
            case 9:
                netType.append("MOBILE");
                break;
            case 10:
                netType.append("LTE");
                break;
            default:
                netType.append("UNKNOWN");
                break;
        }
        return netType.toString();
    }

    /**
     * The JSON payload of one event; connected is written as "long_link_status".
     */
    static class UtEvent {
        @SerializedName("event_type") int eventType;
        @SerializedName("time_stamp") long timeStamp;
        @SerializedName("event_msg") String eventMsg;
        @SerializedName("long_link_status") boolean connected;
        @SerializedName("detail_msg") String detailMsg;
    }
}
