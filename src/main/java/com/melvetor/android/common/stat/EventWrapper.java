/*
 * Decorates an event with a different op, an optional sub_op and its own secure-report and
 * local-extra settings, using chained setters that return the same wrapper. valueMap starts from
 * the inner event's map and overwrites op, and toAd uses this to turn click and impression events
 * into their ad variants.
 */
package com.melvetor.android.common.stat;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventWrapper implements IEvent, Serializable {

    private static final long serialVersionUID = 5595510919245402277L;

    private IEvent inner;
    private EventStat.EventOp op;
    private String subop;
    private boolean secureReport;
    private Map<String, String> localExtra;

    public EventWrapper(EventStat.EventOp op) {
        this(null, op);
    }

    public EventWrapper(IEvent inner, EventStat.EventOp op) {
        this.inner = inner;
        this.op = op;
    }

    @Override
    public Map<String, String> valueMap() {
        // The inner map is written to directly, not copied; TrackEvent hands out a fresh one on
        // each call.
        Map<String, String> map = inner != null ? inner.valueMap() : null;
        if (map == null) {
            map = new HashMap<>();
        }
        // Overwrites the inner op label; for toAd's wrappers the label stays the same, since the
        // ad ops share click and impr.
        SafeCollections.put(map, "op", op.label());
        if (!TextUtils.isEmpty(subop)) {
            SafeCollections.put(map, "sub_op", subop);
        }
        return map;
    }

    @Override
    public String value() {
        return inner != null ? inner.value() : "";
    }

    @Override
    public EventStat.EventOp op() {
        return op;
    }

    /**
     * Not delegated: a wrapper reports false here and null local extras unless they are set on it,
     * whatever the inner event says.
     */
    @Override
    public boolean secureReport() {
        return this.secureReport;
    }


    public EventWrapper subOp(String subop) {
        this.subop = subop;
        return this;
    }

    public static EventWrapper wrap(EventStat.EventOp op) {
        // A null op yields null rather than a wrapper whose valueMap would fail on op.label().
        return op == null ? null : new EventWrapper(op);
    }

    public static EventWrapper wrap(EventStat.EventOp op, boolean secureReport) {
        return op == null ? null : new EventWrapper(op).secureReport(secureReport);
    }

    public static IEvent toAd(IEvent event) {
        if (event == null) {
            return null;
        }
        // Ops that are not EventOp throw; a null event returns null, and ops other than CLICK and
        // IMPR pass the event through unchanged.
        if (!(event.op() instanceof EventStat.EventOp)) {
            throw new UnsupportedOperationException("unsupported op: " + event.op());
        }
        switch ((EventStat.EventOp) event.op()) {
            case CLICK:
                return new EventWrapper(event, EventStat.EventOp.CLICK_AD);
            case IMPR:
                return new EventWrapper(event, EventStat.EventOp.IMPR_AD);
            default:
                return event;
        }
    }

    public EventWrapper secureReport(boolean secureReport) {
        this.secureReport = secureReport;
        return this;
    }

    @Override
    public Map<String, String> localExtra() {
        return this.localExtra;
    }

    public EventWrapper localExtra(Map<String, String> localExtra) {
        this.localExtra = localExtra;
        return this;
    }

}
