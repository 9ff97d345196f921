package garnolix.stats;

/**
 * The page the Meco kernel started last, for the url line of a kernel crash report.
 */
public class MecoCrashStats {
    private static volatile String lastPageUrl = "";

    public static void onPageStarted(String url) {
        lastPageUrl = url == null ? "" : url;
    }

    public static String getUrlInfo() {
        return lastPageUrl;
    }
}
