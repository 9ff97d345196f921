package meco.core;

import com.android.meco.base.report.Reporter;
import com.android.meco.common.component.ConnectionFactory;
import com.android.meco.common.component.DeviceInfo;
import com.android.meco.common.storage.KeyValueStorage;

/**
 * What the host hands the kernel at core init: url filter, storage, connections, device facts, the
 * PMM reporter, and where a kernel exception is reported.
 */
public interface ComponentProvider {

    boolean isUrlAllowed(String url);

    KeyValueStorage getKeyValueStorage();

    ConnectionFactory getConnectionFactory();

    DeviceInfo getDeviceInfo();

    Reporter getPmmReporter();

    void onKernelException(Throwable throwable);
}
