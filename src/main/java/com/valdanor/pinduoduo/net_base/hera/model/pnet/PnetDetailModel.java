/*
 * Carries the detail of one network request: an ordered list of transfer items, free-form string
 * extras and named long metrics, with retry counters and a position/ready marker that callers set
 * themselves.
 */
package com.valdanor.pinduoduo.net_base.hera.model.pnet;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;

public class PnetDetailModel {
    public int innerRetryCount;
    public boolean requestSentAndRetry;

    public ArrayList<PnetDetailModelItem> transfers = new ArrayList<>();

    public HashMap<String, String> extra = new HashMap<>();

    public HashMap<String, Long> values = new HashMap<>();
    public int position = 0;
    public boolean ready = false;


    /**
     * Returns the last transfer, or null when the list is null or empty; any exception is logged
     * and also yields null.
     */
    public PnetDetailModelItem getLastPnetDetailModel() {
        try {
            if (transfers != null && transfers.size() - 1 >= 0) {
                return transfers.get(transfers.size() - 1);
            }
        } catch (Exception e) {
            Logger.e("PnetDetailModel", "getLastPnetDetailModel:error:%s", SafeCollections.getMessage(e));
        }
        return null;
    }

    /**
     * Only transfers, extra and values are printed; the retry, position and ready fields are left
     * out.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PnetDetailModel{");
        sb.append("transfers=").append(transfers);
        sb.append(", extra=").append(extra);
        sb.append(", values=").append(values);
        sb.append('}');
        return sb.toString();
    }
}
