/*
 * Adapts the Meco ILogger interface onto Logger2, with one method per level and argument shape.
 * Every method drops calls with a null tag. The message-only and format variants also drop a null
 * message, while the Throwable variants log an empty string in place of a missing message.
 */
package meco.web;

import com.valdanor.core.log.Logger2;

import meco.logger.ILogger;

public class MecoLoggerImpl implements ILogger {
    @Override
    public void v(String tag, String message) {
        if (tag != null && message != null) {
            Logger2.v(tag, message);
        }
    }

    @Override
    public void v(String tag, String message, Object... args) {
        if (tag != null && message != null) {
            // Formatting happens here, before Logger2 sees the text: v("T", "id %d", 5) logs "id
            // 5". A pattern that does not match its arguments makes String.format throw an
            // IllegalFormatException out of this call.
            Logger2.v(tag, String.format(message, args));
        }
    }

    @Override
    public void v(String tag, Throwable tr) {
        if (tag != null) {
            // No message is given, so the throwable is logged with an empty text.
            Logger2.v(tag, "", tr);
        }
    }

    @Override
    public void v(String tag, String message, Throwable tr) {
        if (tag != null) {
            // A null message becomes an empty string, so the throwable is still logged.
            Logger2.v(tag, message == null ? "" : message, tr);
        }
    }

    @Override
    public void d(String tag, String message) {
        if (tag != null && message != null) {
            Logger2.d(tag, message);
        }
    }

    @Override
    public void d(String tag, String message, Object... args) {
        if (tag != null && message != null) {
            // Follows the same formatting rule as the verbose variant; message is checked before
            // formatting, so a null pattern never reaches String.format.
            Logger2.d(tag, String.format(message, args));
        }
    }

    @Override
    public void d(String tag, Throwable tr) {
        if (tag != null) {
            Logger2.d(tag, "", tr);
        }
    }

    @Override
    public void d(String tag, String message, Throwable tr) {
        if (tag != null) {
            Logger2.d(tag, message == null ? "" : message, tr);
        }
    }

    @Override
    public void i(String tag, String message) {
        if (tag != null && message != null) {
            Logger2.i(tag, message);
        }
    }

    @Override
    public void i(String tag, String message, Object... args) {
        if (tag != null && message != null) {
            Logger2.i(tag, String.format(message, args));
        }
    }

    @Override
    public void i(String tag, Throwable tr) {
        if (tag != null) {
            Logger2.i(tag, "", tr);
        }
    }

    @Override
    public void i(String tag, String message, Throwable tr) {
        if (tag != null) {
            Logger2.i(tag, message == null ? "" : message, tr);
        }
    }

    @Override
    public void w(String tag, String message) {
        if (tag != null && message != null) {
            Logger2.w(tag, message);
        }
    }

    @Override
    public void w(String tag, String message, Object... args) {
        if (tag != null && message != null) {
            Logger2.w(tag, String.format(message, args));
        }
    }

    @Override
    public void w(String tag, Throwable tr) {
        if (tag != null) {
            Logger2.w(tag, "", tr);
        }
    }

    @Override
    public void w(String tag, String message, Throwable tr) {
        if (tag != null) {
            // Warnings with a throwable follow the same null-message substitution as the other
            // levels.
            Logger2.w(tag, message == null ? "" : message, tr);
        }
    }

    @Override
    public void e(String tag, String message) {
        if (tag != null && message != null) {
            Logger2.e(tag, message);
        }
    }

    @Override
    public void e(String tag, String message, Object... args) {
        if (tag != null && message != null) {
            // In this variant, as in every level, formatting runs on the calling thread before
            // Logger2 is invoked.
            Logger2.e(tag, String.format(message, args));
        }
    }

    @Override
    public void e(String tag, Throwable tr) {
        if (tag != null) {
            Logger2.e(tag, "", tr);
        }
    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        if (tag != null) {
            // Errors with a throwable but no message are still recorded, with an empty message
            // string.
            Logger2.e(tag, message == null ? "" : message, tr);
        }
    }
}
