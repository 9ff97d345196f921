package android.os;

/**
 * Reads system properties through the framework's SystemProperties. A property that is unset,
 * or that cannot be read, gives the caller's default.
 */
public class PddSystemProperties {

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        try {
            String value = SystemProperties.get(key);
            return value == null || value.isEmpty() ? def : value;
        } catch (Throwable e) {
            return def;
        }
    }

    public static int getInt(String key, int def) {
        try {
            return SystemProperties.getInt(key, def);
        } catch (Throwable e) {
            return def;
        }
    }
}
