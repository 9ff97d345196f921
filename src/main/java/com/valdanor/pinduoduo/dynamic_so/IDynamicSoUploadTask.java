package com.valdanor.pinduoduo.dynamic_so;

import android.content.Context;

/**
 * Reports the disk space the dynamic .so files take; looked up by name through the router.
 */
public interface IDynamicSoUploadTask {
    void uploadDynamicSoStorage(Context context);
}
