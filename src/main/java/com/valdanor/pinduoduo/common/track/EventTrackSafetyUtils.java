package com.valdanor.pinduoduo.common.track;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.melvetor.android.common.stat.EventStat;
import com.melvetor.android.common.stat.EventTracker;
import com.melvetor.android.common.stat.IEvent;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds and sends tracking events; a null context or fragment still sends, without page info.
 */
public class EventTrackSafetyUtils {

    public static Builder with(Context context) {
        return new Builder();
    }

    public static Builder with(Fragment fragment) {
        return new Builder();
    }

    public static void trackEvent(Context context, IEvent event, Map<String, String> params) {
        EventTracker.getInstance().track(event, params);
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder op(EventStat.OpLabel op) {
            if (op != null) {
                SafeCollections.put(params, "op", op.label());
            }
            return this;
        }

        public Builder subOp(String subOp) {
            SafeCollections.put(params, "sub_op", subOp);
            return this;
        }

        public Builder impr() {
            return op(EventStat.EventOp.IMPR);
        }

        public Builder click() {
            return op(EventStat.EventOp.CLICK);
        }

        public Builder pageElSn(int pageElSn) {
            SafeCollections.put(params, "page_el_sn", String.valueOf(pageElSn));
            return this;
        }

        public Builder append(String key, String value) {
            SafeCollections.put(params, key, value);
            return this;
        }

        public void track() {
            com.valdanor.pinduoduo.event.EventTracker.newBuilder().putAllParams(params).send();
        }
    }
}
