package tellevik;

import java.util.Map;

/**
 * Host data appended to an ANR trace, by key, for the given scene.
 */
public interface CustomDataProvider {
    Map<String, String> getCustomData(int scene);
}
