/*
 * Declares a chainable hook that takes a function for reconfiguring an OkHttpClient and returns
 * the updater itself.
 */
package com.valdanor.pinduoduo.arch.foundation;

import com.valdanor.pinduoduo.arch.foundation.function.Function;

import okhttp3.OkHttpClient;

public interface BaseInfoUpdater {


    BaseInfoUpdater allClient(Function<OkHttpClient, OkHttpClient> configure);
}
