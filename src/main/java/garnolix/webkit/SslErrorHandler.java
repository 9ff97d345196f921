package garnolix.webkit;

import android.os.Handler;

/**
 * Decision on a page's SSL error; each kernel wrapper forwards it to its own kernel's handler.
 */
public abstract class SslErrorHandler extends Handler {

    public abstract void proceed();

    public abstract void cancel();
}
