/*
 * Callback for components first hit by an id list or a single URL.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import java.util.List;

public interface FirstHitListener {
    void onCompsHit(List<String> result);

    void onCompHit(String compId, String url, String type);
}
