// Stand-in for the maker's brotli library, which no registry serves: its loader check.
package xmg.mobilebase.brotli;

/**
 * Tells whether the brotli decoder can be used, so that ".br" packages may be chosen.
 */
public class BrotliLoader {

    public static boolean isAvailable() {
        try {
            Class.forName("org.brotli.dec.BrotliInputStream");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
