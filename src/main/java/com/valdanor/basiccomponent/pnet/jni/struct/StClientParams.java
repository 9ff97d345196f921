package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Everything the native client is created with (PnetLogic.CreateClient).
 */
public class StClientParams {
    public String name;
    /**
     * A TLogLevel value.
     */
    public int logLevel;
    public Logger logger;
    public DnsResolver dnsResolver;
    /**
     * TProtocolVersion values.
     */
    public int[] protocols;
    public HashMap<String, ArrayList<String>> certificatePinningList;
    public String sslKeylogFilepath;
    public StHttpBaseConfig httpBaseConfig;
    public StHttp2Config http2Config;
    public ArrayList<String> prefsAtlSvcList;
    public StQuicConfig quicConfig;
    public StH3DowngradeConfig h3DowngradeConfig;
    public StConnectRaceConfig connectRaceConfig;
    public StPreConnectConfig preConnectConfig;
    public ArrayList<String> defaultH2HostList;
    public StConnectConfig connectConfig;
    public ArrayList<Integer> disableRetryCodeList;
    public boolean enableTaskProfileLogicV2;
}
