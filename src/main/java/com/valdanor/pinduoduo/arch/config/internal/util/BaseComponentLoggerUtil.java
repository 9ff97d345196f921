package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.Loggers;

public class BaseComponentLoggerUtil {
    /**
     * The method is synchronized, so concurrent callers create loggers one at a time. When
     * Foundation is ready it returns the real tagged logger directly and writes a "tagLogger
     * create success" info line through it.
     */
    public static synchronized Loggers.TagLogger getLogger(final String tag) {
        if (Foundation.isInited()) {
            Loggers.TagLogger logger  = Foundation.instance().logger().tag(tag);
            logger.i("tagLogger create success");
            return logger;
        }
        return getDefaultLogger(tag);
    }

    /**
     * 创建一个延迟加载的TagLogger, Foundation初始化之前的日志会被丢弃
     * @param tag Logger tag
     * @return 兜底Logger
     */
    private static Loggers.TagLogger getDefaultLogger(final String tag) {
        return new Loggers.TagLogger() {

            // The field is volatile so that the unlocked null check in initAgain sees a logger
            // published by another thread.
            private volatile Loggers.TagLogger realLogger;

            // This runs at the start of every logging call. While Foundation is not initialized it
            // leaves realLogger null and retries on the next call. After one success, later calls
            // never take the lock.
            private void initAgain(String tag) {
                if (realLogger == null) {
                    synchronized (this) {
                        if (realLogger == null && Foundation.isInited()) {
                            realLogger = Foundation.instance().logger().tag(tag);
                        }
                    }
                }
            }

            @Override
            public Loggers.TagLogger d(String msg, Object... args) {
                // Resolve first, then check again, because initAgain can leave realLogger null.
                initAgain(tag);
                if (realLogger == null) {
                    // Returning this keeps call chains working while the message is dropped.
                    return this;
                }
                return realLogger.d(msg, args);
            }

            @Override
            public Loggers.TagLogger d(Object obj) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.d(obj);
            }

            @Override
            public Loggers.TagLogger i(String msg, Object... args) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.i(msg, args);
            }

            @Override
            public Loggers.TagLogger i(Object obj) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.i(obj);
            }

            @Override
            public Loggers.TagLogger w(String msg, Object... args) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.w(msg, args);
            }

            @Override
            public Loggers.TagLogger w(Object obj) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.w(obj);
            }

            @Override
            public Loggers.TagLogger w(Throwable throwable, String msg, Object... args) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.w(throwable, msg, args);
            }

            @Override
            public Loggers.TagLogger e(String msg, Object... args) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.e(msg, args);
            }

            @Override
            public Loggers.TagLogger e(Object obj) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.e(obj);
            }

            @Override
            public Loggers.TagLogger e(Throwable throwable, String msg, Object... args) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.e(throwable, msg, args);
            }

            @Override
            public Loggers.TagLogger wtf(String msg, Object... args) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.wtf(msg, args);
            }

            @Override
            public Loggers.TagLogger wtf(Object obj) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.wtf(obj);
            }

            @Override
            public Loggers.TagLogger wtf(Throwable throwable, String msg, Object... args) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.wtf(throwable, msg, args);
            }

            @Override
            public Loggers.TagLogger json(Object json) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.json(json);
            }

            // The size argument is forwarded unchanged.
            @Override
            public Loggers.TagLogger json(int size, Object json) {
                initAgain(tag);
                if (realLogger == null) {
                    return this;
                }
                return realLogger.json(size, json);
            }
        };
    }

}
