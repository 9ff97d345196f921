package garnolix.webkit;

import android.os.Handler;

/**
 * Answer to an HTTP auth request; each kernel wrapper forwards it to its own kernel's handler.
 */
public abstract class HttpAuthHandler extends Handler {

    public abstract boolean useHttpAuthUsernamePassword();

    public abstract void cancel();

    public abstract void proceed(String username, String password);
}
