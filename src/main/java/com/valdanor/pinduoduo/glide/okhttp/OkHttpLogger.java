/*
 * Thin wrapper whose two methods forward tag, format and arguments to Logger2 at info and error
 * level.
 */
package com.valdanor.pinduoduo.glide.okhttp;

import com.valdanor.core.log.Logger2;

public class OkHttpLogger {
    public void a(String tag, String msg, Object... args) {
        Logger2.info(tag, msg, args);
    }

    public void b(String tag, String msg, Object... args) {
        Logger2.error(tag, msg, args);
    }
}
