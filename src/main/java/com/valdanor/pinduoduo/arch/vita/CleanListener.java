package com.valdanor.pinduoduo.arch.vita;

import android.util.Pair;

/**
 * Told when a component clean ends. The pair is the size counted as removed and the size left, or
 * null when nothing was cleaned.
 */
public interface CleanListener {
    void onFinish(Pair<Long, Long> result);
}
