package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

import java.util.List;
import java.util.Map;

/**
 * Loads component files addressed by URIs of the form "comp.compId:version/relative/path", one at
 * a time, as a batch, or asynchronously.
 */
public interface VitaUriLoader {
   /**
    * Receives the async batch result, keyed by the requested URI as in the Builder example, so
    * look-ups use the exact strings that were passed in.
    */
   interface Listener {
       void onLoadResult(Map<String, VitaUriFile> result);
   }
    interface Builder {
        /**
         * Directly load a single file.
         * <pre>
         *     VitaManager.getInstance().uriLoadBuilder()
         *       .load({@literal "comp.compid:version/android/config.json"})
         * </pre>
         *
         * @param fileUri The format likes "{@code comp.compid:version/xxxxx}"
         */
        VitaUriFile load(String fileUri);

        /**
         * Directly load a list of files.
         *
         * <pre>
         *     List&lt;String&gt; files = Arrays.asList(
         *        {@literal comp.compId:version/android/config.json},
         *        {@literal comp.compId:version/android/asset.txt},
         *        ...
         *     );
         *
         *     VitaManager.getInstance().uriLoadBuilder()
         *       .load(files)
         * </pre>
         *
         * @param fileUris List of uri files
         */
        Map<String, VitaUriFile> load(List<String> fileUris);

        /**
         * <pre>
         * Async load a list of files.
         *
         * VitaManager.getInstance().uriLoadBuilder()
         *          .load(files, files -&gt; {
         *              VitaUriFile file = files.get("comp.compId:version/android/config.json");
         *              VitaUriFile file = files.get("comp.compId:version/android/assets.txt");
         *              ...
         *          });
         *
         * </pre>
         */
        void load(List<String> fileUris, Listener listener);

        /**
         * Returns a Builder so calls can be chained before load; StubVitaManager's builder returns
         * itself.
         */
        Builder defaultDirectory(String dir);

        Builder immediately(boolean immediately);
    }

    /**
     * Get the uri-file loader.
     * <pre>
     * VitaManager.getInstance().uriLoadBuilder();
     * </pre>
     */
    Builder builder();
}
