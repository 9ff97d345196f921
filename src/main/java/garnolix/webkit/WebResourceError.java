package garnolix.webkit;

/**
 * A failed load as the kernel reports it.
 */
public abstract class WebResourceError {

    public abstract int getErrorCode();

    public abstract CharSequence getDescription();
}
