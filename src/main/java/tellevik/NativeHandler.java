package tellevik;

/**
 * Holds the host's data provider and SIGQUIT checker for the ANR detector; each is null until
 * the host supplies it.
 */
public class NativeHandler {
    private static final NativeHandler INSTANCE = new NativeHandler();

    private volatile CustomDataProvider customDataProvider;
    private volatile SigquitChecker sigquitChecker;

    public static NativeHandler getInstance() {
        return INSTANCE;
    }

    public CustomDataProvider getCustomDataProvider() {
        return customDataProvider;
    }

    public SigquitChecker getSigquitChecker() {
        return sigquitChecker;
    }

    public void setCustomDataProvider(CustomDataProvider customDataProvider) {
        this.customDataProvider = customDataProvider;
    }

    public void setSigquitChecker(SigquitChecker sigquitChecker) {
        this.sigquitChecker = sigquitChecker;
    }
}
