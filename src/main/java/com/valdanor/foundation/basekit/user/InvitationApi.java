/*
 * Fetches the current site invitation with one GET request and always ends by handing the consumer
 * an InvitationResponse. A success or a server-side business error passes the parsed body on. A
 * raw failure passes a freshly built, empty response instead. In every override the
 * ActivityCallback base, which is built with the given activity, runs its own handling before the
 * consumer is called.
 */
package com.valdanor.foundation.basekit.user;

import android.app.Activity;

import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;

public class InvitationApi {

    public static void fetchInvitationInfo(Consumer2<InvitationResponse> consumer, Activity activity) {
        HttpUtils.get("/api/logistics_roubaix/site/invite/info", null,
                new ActivityCallback<InvitationResponse>(activity) {
                    @Override
                    public void onSuccess(InvitationResponse r) {
                        // The super call keeps the base callback's handling ahead of the consumer,
                        // so whatever the base does with the activity has already happened when
                        // the consumer runs.
                        super.onSuccess(r);
                        Safe.ifPresent(consumer, c -> c.accept(r));
                    }

                    @Override
                    public void showError(InvitationResponse r) {
                        super.showError(r);
                        Safe.ifPresent(consumer, c -> c.accept(r));
                    }

                    @Override
                    public void showRawError(int statusCode, String errorCode) {
                        super.showRawError(statusCode, errorCode);
                        // A raw failure has no parsed body, so the consumer gets a new
                        // InvitationResponse whose data is still null; consumers must null-check
                        // data before reading invitation fields.
                        Safe.ifPresent(consumer, c -> c.accept(new InvitationResponse()));
                    }
                });
    }
}
