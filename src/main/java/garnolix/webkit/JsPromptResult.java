package garnolix.webkit;

/**
 * A pending JS prompt; confirm(String) ends it with the entered text.
 */
public class JsPromptResult extends JsResult {
    private String stringResult;

    public JsPromptResult(ResultReceiver receiver) {
        super(receiver);
    }

    public void confirm(String result) {
        stringResult = result;
        confirm();
    }

    public String getStringResult() {
        return stringResult;
    }
}
