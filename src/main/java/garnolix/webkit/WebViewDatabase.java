package garnolix.webkit;

/**
 * Saved passwords, HTTP auth and form data of the current kernel (see
 * WebViewWrapperProvider.getWebViewDatabase).
 */
public abstract class WebViewDatabase {

    public abstract boolean hasUsernamePassword();

    public abstract void clearUsernamePassword();

    public abstract boolean hasHttpAuthUsernamePassword();

    public abstract void clearHttpAuthUsernamePassword();

    public abstract void setHttpAuthUsernamePassword(String host, String realm, String username, String password);

    public abstract String[] getHttpAuthUsernamePassword(String host, String realm);

    public abstract boolean hasFormData();

    public abstract void clearFormData();
}
