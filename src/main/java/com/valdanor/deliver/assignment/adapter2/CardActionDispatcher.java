/*
 * A process-wide singleton that fetches the remark tag list once and serves later requests from
 * memory. loadTags hands cached data straight to the callback when it has any. Otherwise it shows
 * a black-style progress tip on the activity and sends a GET for the tag list. A successful
 * response carrying data is delivered and stored as the cache, and both error overrides deliver
 * null. The cache is filled only by a success, so a failed load is tried again on the next call.
 */
package com.valdanor.deliver.assignment.adapter2;

import com.valdanor.deliver.assignment.entity.RemarkTagsResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;

public class CardActionDispatcher {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CardActionDispatcher instance;
    private RemarkTagsResponse.RemarkTagData cachedTags;

    private CardActionDispatcher() {
    }

    public static CardActionDispatcher getInstance() {
        if (instance == null) {
            synchronized (CardActionDispatcher.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating separate instances.
                if (instance == null) {
                    instance = new CardActionDispatcher();
                }
            }
        }
        return instance;
    }

    public void loadTags(Consumer2<RemarkTagsResponse.RemarkTagData> callback, BaseActivity activity) {
        // Once any load has succeeded, no further request is sent and no progress tip is shown.
        if (cachedTags != null) {
            Safe.ifPresent(callback, this::deliverCachedTags);
            return;
        }
        activity.showTipWithOptions("", true, new String[]{ProgressStyle.BLACK.styleName});
        HttpUtils.get("/api/logistics_roubaix/task/remark/tagList", "", new ActivityCallback<RemarkTagsResponse>(activity) {
            @Override
            public void onSuccess(RemarkTagsResponse response) {
                super.onSuccess(response);
                // Other responses reach no callback from this override.
                if (response != null && response.success && response.data != null) {
                    Safe.ifPresent(callback, r -> r.accept(response.data));
                    // The cache is stored after the callback has run with the same data.
                    cachedTags = response.data;
                }
            }

            @Override
            public void showError(RemarkTagsResponse response) {
                super.showError(response);
                Safe.ifPresent(callback, r -> r.accept(null));
            }

            @Override
            public void showRawError(int errorCode, String errorMsg) {
                super.showRawError(errorCode, errorMsg);
                Safe.ifPresent(callback, r -> r.accept(null));
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Hides the tip shown before the request in both the success and error cases.
                activity.hideTip();
            }
        });
    }

    /**
     * Reads the field at call time, so it delivers whatever cache is current.
     */
    private void deliverCachedTags(Consumer2<RemarkTagsResponse.RemarkTagData> callback) {
        callback.accept(cachedTags);
    }
}
