package com.valdanor.pinduoduo.arch.foundation;

import android.util.Pair;

public interface DeviceTools {

    String simpleNetworkString();

    String operator();

    String oSVersion();

    String model();

    String brand();

    String resolution();

    boolean isConnectedOrConnecting();

    @Deprecated
    Pair<String, String> xInfo();

    String platform();
}
