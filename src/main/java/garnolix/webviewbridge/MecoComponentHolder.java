/*
 * Hands the core the connection factory, device info, reporter and key-value storage it was built
 * with, and decides which URLs may load. A URL is allowed only when the allowlist contains it and
 * the blocklist does not. On a kernel exception it passes SYSTEM to the browser's checkCoreType
 * and reports the throwable with a short stack trace.
 */
package garnolix.webviewbridge;

import com.android.meco.base.WebViewType;
import com.android.meco.common.component.ConnectionFactory;
import com.android.meco.common.component.DeviceInfo;
import com.android.meco.base.report.Reporter;
import com.android.meco.common.storage.KeyValueStorage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import meco.core.ComponentProvider;
import garnolix.config.WebViewAllowlist;
import garnolix.config.WebViewBlocklist;
import garnolix.impl.MecoBrowserImpl;

public class MecoComponentHolder implements ComponentProvider {

  private final ConnectionFactory connectionFactory;
  private final DeviceInfo deviceInfo;
  private final Reporter pmmReporter;
  private final KeyValueStorage settings;

  public MecoComponentHolder(
      ConnectionFactory connectionFactory, DeviceInfo deviceInfo,
      Reporter pmmReporter, KeyValueStorage keyValueStorage) {
    this.connectionFactory = connectionFactory;
    this.deviceInfo = deviceInfo;
    this.pmmReporter = pmmReporter;
    this.settings = keyValueStorage;
  }

  @Override
  public boolean isUrlAllowed(String url) {
    return WebViewAllowlist.getInstance().contains(url) && !WebViewBlocklist.getInstance().contains(url);
  }

  @Override
  public KeyValueStorage getKeyValueStorage() {
    return settings;
  }

  @Override
  public ConnectionFactory getConnectionFactory() {
    return connectionFactory;
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  @Override
  public Reporter getPmmReporter() {
    return pmmReporter;
  }

  @Override
  public void onKernelException(Throwable throwable) {
    //fall back to the system WebView and report the failure
    MecoBrowserImpl.getInstance().checkCoreType(WebViewType.SYSTEM);
    Map<String, String> tags = new HashMap<>();
    // Only the cause is tagged, so a throwable with no cause is reported with an empty tags map.
    if(throwable.getCause() != null){
      tags.put("error_msg", throwable.getCause().toString());
    }

    Map<String, String> extras = new HashMap<>();
    // Arrays.copyOf keeps at most six frames and pads with null when the trace is shorter: a
    // three-frame trace prints three frames followed by three nulls.
    extras.put("stacktrace", Arrays.toString(Arrays.copyOf(throwable.getStackTrace(), 6)));
    pmmReporter.reportPMM(91256, tags, extras, null);
  }
}
