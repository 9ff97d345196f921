/*
 * View target for subclassing that forwards each resource-ready callback to onValueReady and drops
 * the transition argument; the superclass is constructed with null.
 */
package com.valdanor.pinduoduo.glide.target;

import android.view.View;

import com.bumptech.glide.request.a.e;
import com.bumptech.glide.request.target.l;

public class ViewTarget<V extends View, R> extends l<V, R> {

    protected ViewTarget() {
        super(null);
    }

    @Override
    public void onResourceReady(R resource, e<? super R> transition) {
        onValueReady(resource);
    }

    public void onValueReady(R resource) {

    }
}
