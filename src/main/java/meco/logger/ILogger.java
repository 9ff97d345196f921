package meco.logger;

/**
 * Where MLog sends meco and garnolix logs (see MLog.setImpl).
 */
public interface ILogger {

    void v(String tag, String message);

    void v(String tag, String message, Object... args);

    void v(String tag, Throwable tr);

    void v(String tag, String message, Throwable tr);

    void d(String tag, String message);

    void d(String tag, String message, Object... args);

    void d(String tag, Throwable tr);

    void d(String tag, String message, Throwable tr);

    void i(String tag, String message);

    void i(String tag, String message, Object... args);

    void i(String tag, Throwable tr);

    void i(String tag, String message, Throwable tr);

    void w(String tag, String message);

    void w(String tag, String message, Object... args);

    void w(String tag, Throwable tr);

    void w(String tag, String message, Throwable tr);

    void e(String tag, String message);

    void e(String tag, String message, Object... args);

    void e(String tag, Throwable tr);

    void e(String tag, String message, Throwable tr);
}
