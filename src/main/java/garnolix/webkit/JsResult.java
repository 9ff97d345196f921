package garnolix.webkit;

/**
 * The page's pending JS dialog; confirm or cancel ends it and tells the receiver.
 */
public class JsResult {
    private final ResultReceiver receiver;
    private boolean result;

    public interface ResultReceiver {
        void onJsResultComplete(JsResult result);
    }

    public JsResult(ResultReceiver receiver) {
        this.receiver = receiver;
    }

    public void cancel() {
        result = false;
        wakeUp();
    }

    public void confirm() {
        result = true;
        wakeUp();
    }

    public boolean getResult() {
        return result;
    }

    private void wakeUp() {
        if (receiver != null) {
            receiver.onJsResultComplete(this);
        }
    }
}
