package meco.logger;

import android.util.Log;

/**
 * MLog's logger until the host hands its own to MLog.setImpl: writes to the platform log.
 */
class DummyLogImpl implements ILogger {

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    @Override
    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void v(String tag, String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    @Override
    public void v(String tag, Throwable tr) {
        Log.v(tag, "", tr);
    }

    @Override
    public void v(String tag, String message, Throwable tr) {
        Log.v(tag, message, tr);
    }

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void d(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    @Override
    public void d(String tag, Throwable tr) {
        Log.d(tag, "", tr);
    }

    @Override
    public void d(String tag, String message, Throwable tr) {
        Log.d(tag, message, tr);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void i(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    @Override
    public void i(String tag, Throwable tr) {
        Log.i(tag, "", tr);
    }

    @Override
    public void i(String tag, String message, Throwable tr) {
        Log.i(tag, message, tr);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void w(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    @Override
    public void w(String tag, Throwable tr) {
        Log.w(tag, "", tr);
    }

    @Override
    public void w(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void e(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    @Override
    public void e(String tag, Throwable tr) {
        Log.e(tag, "", tr);
    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }
}
