package garnolix.provider;

import android.view.View;

/**
 * A kernel backend as the garnolix WebView holds it: the view it renders into and its operations.
 */
public interface WebViewProvider3 {

    <T extends View> T getView();

    WebViewProvider2 asWebViewProvider();
}
