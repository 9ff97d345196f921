/*
 * Holds backup QuickCalls built for FastWeb requests, keyed by a backup track id, so each can be
 * fetched once later. recordBackUpQuickcall tags the builder's request with a new RequestDetail
 * marked as a FastWeb backup and builds the call. It stores the call only when the built request
 * carries a FastWebTimingModel, and it also marks that model as a backup retry sharing the first
 * request's cancel flag. getAndRemoveBackUpQuickcall hands the stored call out and removes it. The
 * map is a static HashMap with no locking.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FastWeb降级到常规QuickCall时的缓存处理
 */
public class FastWebQuickcallManager {
    private static final String TAG = "FastWebQuickcallManager";

    private static HashMap<String, QuickCall> backUpQuickcalls = new HashMap<>();

    public static void recordBackUpQuickcall(String backupTrackId, AtomicBoolean isRequestCanceled, QuickCall.Builder callBuilder) {
        if (!TextUtils.isEmpty(backupTrackId)) {
            RequestDetail detail = new RequestDetail();

            String traceId = "fastweb" + StringUtil.get32UUID();
            // If the UUID part is 32 characters the id is 39 long, and cutting it to 32 keeps the
            // prefix plus the first 25 UUID characters.
            if (traceId.length() > 32) {
                traceId = traceId.substring(0, 32);
            }
            detail.traceId = traceId;
            detail.fastWebBackup = true;
            callBuilder.builder.tag(RequestDetail.class, detail);

            QuickCall backupQuickCall = callBuilder.build();
            FastWebTimingModel fastWebTimingModel = FastWebRequestMonitor.getFastWebDetailModel(backupQuickCall.rawRequest());
            if (fastWebTimingModel != null) {
                fastWebTimingModel.isBackupRetry = true;
                fastWebTimingModel.firstRequestCanceled = isRequestCanceled;
                // Without a timing model nothing is stored, so a later lookup for this id returns
                // null.
                backUpQuickcalls.put(backupTrackId, backupQuickCall);

                Logger.i(TAG, "recordBackUpQuickcall:traceId:%s ,backupTrackId:%s", backupTrackId, traceId);
            }
        }
    }

    public static QuickCall getAndRemoveBackUpQuickcall(String backupTrackId) {
        if (!TextUtils.isEmpty(backupTrackId)) {
            Logger.i(TAG, "getAndRemoveBackUpQuickcall:%s", backupTrackId);
            // remove both returns the call and forgets it, so a second lookup for the same id gets
            // null.
            return backUpQuickcalls.remove(backupTrackId);
        }
        return null;
    }

}
