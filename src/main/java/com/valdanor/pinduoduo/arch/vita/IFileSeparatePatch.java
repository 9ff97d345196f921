package com.valdanor.pinduoduo.arch.vita;

/**
 * A component whose files are served from a patch-managed directory instead of the vita folder.
 * The patch is told of each update of the components it claims.
 */
public interface IFileSeparatePatch {

    boolean isFileSeparatePatch(String compId);

    /**
     * The directory that holds the files of the component at this version, or null.
     */
    String getCompActualDir(String compId, String version);

    void onCompUpdated(CompUpdatedInfo info);

    interface ResultCallback {
        void onResult(boolean success, String errorMsg);
    }

    class CompUpdatedInfo {
        public final String compId;
        public final String version;
        public final String compUnpackDir;
        public final ResultCallback callback;
        public final IFetcherListener.UpdateResult updateResult;
        public final String extraInfo;

        public CompUpdatedInfo(String compId, String version, String compUnpackDir, ResultCallback callback,
                IFetcherListener.UpdateResult updateResult, String extraInfo) {
            this.compId = compId;
            this.version = version;
            this.compUnpackDir = compUnpackDir;
            this.callback = callback;
            this.updateResult = updateResult;
            this.extraInfo = extraInfo;
        }
    }
}
