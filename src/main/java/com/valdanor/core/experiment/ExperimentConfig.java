package com.valdanor.core.experiment;

import com.valdanor.core.storage.KvStoreApi;

public interface ExperimentConfig {
    interface Values extends KvStoreApi.KvStore {
    }
}
