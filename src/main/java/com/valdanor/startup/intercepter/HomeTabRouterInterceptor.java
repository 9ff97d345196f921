/*
 * Redirects a route request whose whole URI string is the bare word "task" to the "home" route,
 * and marks in the request extras which tab to open. The constructor fills a map from tab words to
 * extras key pairs. intercept looks up the raw URI string in that map, and the scheme check
 * together with the "task" equality narrows the redirect to that one word. Returning true tells
 * the router that this interceptor consumed the request, and false lets routing continue.
 */
package com.valdanor.startup.intercepter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;
import com.valdanor.router.Router;

import java.util.HashMap;
import java.util.Map;

public class HomeTabRouterInterceptor implements RouteInterceptor {
    private static final String TAG = "GlobalRouterInterceptor";
    /**
     * The key is the full URI string, not a path segment. Index 0 is the boolean flag key written
     * into the extras, and index 1 is never read here.
     */
    private final Map<String, String[]> mHomeTypeMap = new HashMap<>();

    public HomeTabRouterInterceptor() {
        SafeCollections.put(mHomeTypeMap,"task",new String[]{"msg_go_package_tab","msg_go_package_tab_data"});
        SafeCollections.put(mHomeTypeMap,"message",new String[]{"go_message_tab","go_message_tab_data"});
        SafeCollections.put(mHomeTypeMap,"personal",new String[]{"go_personal_tab","go_personal_tab_data"});
    }


    @Override
    public boolean intercept(Object inject, RouteRequest request) {
        String uri = request.getUri().toString();
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        Context context = null;
        if (inject instanceof Context) {
            context = (Context) inject;
        }

        Uri linkUri = Uri.parse(uri);
        // The lookup uses the whole string, so "task" matches but "task?x=1" does not.
        String[] value = SafeCollections.get(mHomeTypeMap,uri);
        // only the "task" tab is redirected to the home page
        if (TextUtils.isEmpty(linkUri.getScheme()) && value != null && SafeCollections.equals("task",uri)) {
            Logger2.i(TAG, "hit home type: " + uri);
            Bundle tmpBundle;
            if(request.getExtras() == null){
                tmpBundle = new Bundle();
            }else{
                // The request's own extras bundle is reused, so the flag and the removal below
                // change the request itself rather than a copy.
                tmpBundle = request.getExtras();
            }
            tmpBundle.putBoolean(value[0],true);
            // Drops the original route key so it is not carried along into the "home" route.
            tmpBundle.remove("raw_uri");

            Router.build("home")
                    .with(tmpBundle)
                    .go(context);
            return true;
        }
        return false;
    }
}
