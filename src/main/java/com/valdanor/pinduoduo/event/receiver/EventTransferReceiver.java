package com.valdanor.pinduoduo.event.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdanor.pinduoduo.event.core.EventCenter;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.log.EventLogger;

/**
 * Carries an event from a process that may not report to the process that runs this receiver
 * (the main process, as declared in the manifest), which queues it there.
 */
public class EventTransferReceiver extends BroadcastReceiver {

    private static final String TAG = "Event.Transfer";
    private static final String EXTRA_URL = "event_url";
    private static final String EXTRA_PRIORITY = "event_priority";
    private static final String EXTRA_EVENT = "event";

    public static void transfer(Context context, String url, int priority, Event event) {
        if (context == null || event == null) {
            return;
        }
        Intent intent = new Intent(context, EventTransferReceiver.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PRIORITY, priority);
        intent.putExtra(EXTRA_EVENT, event);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            EventLogger.warn(TAG, "transfer failed %s", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setExtrasClassLoader(Event.class.getClassLoader());
        Event event = intent.getParcelableExtra(EXTRA_EVENT);
        String url = intent.getStringExtra(EXTRA_URL);
        if (event == null || url == null) {
            return;
        }
        EventLogger.info(TAG, "received event for %s", url);
        EventCenter.getInstance().sendWithPriority(url, intent.getIntExtra(EXTRA_PRIORITY, 0), event);
    }
}
