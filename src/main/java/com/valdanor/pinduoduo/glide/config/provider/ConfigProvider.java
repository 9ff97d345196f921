package com.valdanor.pinduoduo.glide.config.provider;

/**
 * Supplies the remote-config keys glide reads (see ConfigKey). Set through ImplRegistry.configClass;
 * implementations need a public no-arg constructor.
 */
public interface ConfigProvider {

    Keys getKeys();

    class Keys {
        private final String primaryKey;
        private final String secondaryKey;
        private final String tertiaryKey;
        private final String quaternaryKey;

        /**
         * @param primaryKey    host whitelist (DomainConfig)
         * @param secondaryKey  startup config (cache sizes, threads)
         * @param tertiaryKey   optimize params (GlideOptimizeParams)
         * @param quaternaryKey quality increase config (QualityExpConfig)
         */
        public Keys(String primaryKey, String secondaryKey, String tertiaryKey, String quaternaryKey) {
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            this.tertiaryKey = tertiaryKey;
            this.quaternaryKey = quaternaryKey;
        }

        public String getPrimaryKey() {
            return primaryKey;
        }

        public String getSecondaryKey() {
            return secondaryKey;
        }

        public String getTertiaryKey() {
            return tertiaryKey;
        }

        public String getQuaternaryKey() {
            return quaternaryKey;
        }
    }
}
