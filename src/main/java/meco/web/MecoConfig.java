/*
 * Holds extra string settings and an index resolver, set once through Builder and then read
 * through getters. build copies only the references, so a map changed later by the caller is seen
 * through getExtras.
 */
package meco.web;

import java.util.Map;

/**
 * Meco端上配置基础类
 */
public class MecoConfig {

    /**
     * 扩展字段
     */
    private Map<String, String> extras;

    private IndexResolver flatConfig;

    /**
     * Private so that instances come only from Builder.build.
     */
    private MecoConfig() {
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public IndexResolver getFlatConfig() {
        return flatConfig;
    }

    public static class Builder {

        private Map<String, String> extras;

        private IndexResolver flatConfig;

        public Builder() {
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setFlatConfig(IndexResolver flatConfig) {
            this.flatConfig = flatConfig;
            return this;
        }

        /**
         * Each call returns a new config; fields never set stay null.
         */
        public MecoConfig build() {
            MecoConfig config = new MecoConfig();
            config.extras = extras;
            config.flatConfig = flatConfig;
            return config;
        }
    }

    /**
     * Maps one integer index to another; the meaning of the mapping comes from the implementation
     * passed in.
     */
    public interface IndexResolver {
        int resolveIndex(int index);
    }
}
