/*
 * Builds a native network client and submits requests to it. PnetClientBuilder gathers settings
 * with defaults: INFO logging, the name "defaultPnet" and a protocol set holding only HTTP/1.1.
 * The constructor copies these into fields, derives http3Enabled, and packs everything into a
 * StClientParams together with any cached alt-svc entries for the client name. It passes that to
 * PnetLogic.CreateClient and keeps the returned handle. send registers a PnetTask with TaskManager
 * under a process-wide id before handing the request to the native side, whose later callbacks
 * look the task up by that id.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.PnetLogic;
import com.valdanor.basiccomponent.pnet.jni.struct.DnsResolver;
import com.valdanor.basiccomponent.pnet.jni.struct.Logger;
import com.valdanor.basiccomponent.pnet.jni.struct.StClientParams;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectRaceConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StH3DowngradeConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttp2Config;
import com.valdanor.basiccomponent.pnet.jni.struct.StHttpBaseConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StQuicConfig;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.TLogLevel;
import com.valdanor.basiccomponent.pnet.jni.struct.TProtocolVersion;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PnetClient {
    final TLogLevel logLevel;
    final String name;
    final Logger logger;
    final DnsResolver dnsResolver;
    /**
     * Held by reference from the builder and may be null if setProtocols(null) was called; both
     * uses in the constructor handle null.
     */
    Set<TProtocolVersion> protocols;
    HashMap<String ,ArrayList<String>> certificatePins;
    String sslKeylogFilePath;

    StHttp2Config http2Config;
    boolean http3Enabled;
    StQuicConfig quicConfig;
    StH3DowngradeConfig h3DowngradeConfig;
    boolean taskProfileV2Enabled;

    /**
     * Handle returned by PnetLogic.CreateClient; send treats 0 as a failed creation and returns -1
     * without calling the native side.
     */
    private long clientId = 0;

    /**
     * Static, so every client draws from one counter starting at 1, and task ids stay distinct in
     * TaskManager's shared map.
     */
    private static AtomicInteger idSequence = new AtomicInteger(1);

    public static class PnetClientBuilder {
        TLogLevel logLevel = TLogLevel.INFO;
        String name = "defaultPnet";
        Logger logger = null;
        DnsResolver dnsResolver = null;
        Set<TProtocolVersion> protocols;
        HashMap<String ,ArrayList<String>> certificatePinningList = null;
        String sslKeylogFilePath= null;

        StHttp2Config http2Config = null;
        StQuicConfig quicConfig = null;
        StH3DowngradeConfig h3DowngradeConfig = null;
        StConnectRaceConfig connectRaceConfig = null;
        StPreConnectConfig preConnectConfig = null;
        List<String>defaultH2HostList = null;
        StConnectConfig connectConfig = null;
        StHttpBaseConfig httpBaseConfig;
        List<Integer> disableRetryCodeList = null;
        boolean enableTaskProfileLogicV2 = false;
        boolean useProfileCallbacks = false;

        /**
         * The default set is mutable, but setProtocols replaces it rather than adding to it, so a
         * caller who wants HTTP/1.1 alongside other versions must include it.
         */
        public PnetClientBuilder() {
            protocols = new HashSet<>();
            protocols.add(TProtocolVersion.kProtocolHttp1_1);
        }

        /**
         * Null falls back to INFO, so logLevel.value() in the constructor never sees null.
         */
        public PnetClientBuilder setLogLevel(TLogLevel logLevel) {
            if (logLevel == null) {
                this.logLevel = TLogLevel.INFO;
            } else {
                this.logLevel = logLevel;
            }
            return this;
        }

        public PnetClientBuilder setDnsResolver(DnsResolver dnsResolver) {
            this.dnsResolver = dnsResolver;
            return this;
        }

        /**
         * The name is also the key for the AltSvcCache lookup when the client is built.
         */
        public PnetClientBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Including kProtocolHttp3 turns on http3Enabled; a null or empty set reaches the native
         * side as HTTP/1.1 alone.
         */
        public PnetClientBuilder setProtocols(Set<TProtocolVersion> protocols) {
            this.protocols = protocols;
            return this;
        }

        public PnetClientBuilder setCertificatePinningList(HashMap<String, ArrayList<String>> certificatePinningList) {
            this.certificatePinningList = certificatePinningList;
            return this;
        }

        public PnetClientBuilder setHttp2Config(StHttp2Config http2Config) {
            this.http2Config = http2Config;
            return this;
        }

        public PnetClientBuilder setQuicConfig(StQuicConfig quicConfig) {
            this.quicConfig = quicConfig;
            return this;
        }

        public PnetClientBuilder setH3DowngradeConfig(StH3DowngradeConfig h3DowngradeConfig) {
            this.h3DowngradeConfig = h3DowngradeConfig;
            return this;
        }

        public PnetClient build() {
            return new PnetClient(this);
        }
    }

    PnetClient(PnetClientBuilder builder) {

        this.logLevel = builder.logLevel;
        this.name = builder.name;
        this.logger = builder.logger;
        this.dnsResolver = builder.dnsResolver;

        this.protocols = builder.protocols;
        this.certificatePins = builder.certificatePinningList;
        this.sslKeylogFilePath = builder.sslKeylogFilePath;

        this.http2Config = builder.http2Config;
        // For {kProtocolHttp1_1, kProtocolHttp3} this is true; for null or {kProtocolHttp1_1} it
        // is false.
        this.http3Enabled = this.protocols != null && this.protocols.contains(TProtocolVersion.kProtocolHttp3);
        this.quicConfig = builder.quicConfig;
        this.h3DowngradeConfig = builder.h3DowngradeConfig;
        this.taskProfileV2Enabled = builder.enableTaskProfileLogicV2;

        StClientParams clientParams = new StClientParams();

        clientParams.name = name;
        clientParams.logLevel = logLevel.value();
        clientParams.logger = logger;
        clientParams.dnsResolver = dnsResolver;
        clientParams.protocols = toProtocolValues(protocols);
        clientParams.certificatePinningList = certificatePins;
        clientParams.sslKeylogFilepath = sslKeylogFilePath;
        clientParams.httpBaseConfig = builder.httpBaseConfig;

        clientParams.http2Config = http2Config;

        // Alt-svc entries cached under this client name are passed in a fresh ArrayList, so the
        // params do not share the cache's list; with no entry the field is left unset.
        List<String> altSvcList = AltSvcCache.getInstance().getAltSvcList(builder.name);
        if (altSvcList != null) {
            clientParams.prefsAtlSvcList = new ArrayList<>(altSvcList);
        }

        clientParams.quicConfig = quicConfig;
        clientParams.h3DowngradeConfig = h3DowngradeConfig;
        clientParams.connectRaceConfig = builder.connectRaceConfig;
        clientParams.preConnectConfig = builder.preConnectConfig;
        if (builder.defaultH2HostList != null) {
            clientParams.defaultH2HostList = new ArrayList<>(builder.defaultH2HostList);
        }
        clientParams.connectConfig = builder.connectConfig;
        if (builder.disableRetryCodeList != null) {
            clientParams.disableRetryCodeList = new ArrayList<>(builder.disableRetryCodeList);
        }
        clientParams.enableTaskProfileLogicV2 = builder.enableTaskProfileLogicV2;
        // Comes last because the native client is created from the params, so every field has to
        // be filled first.
        clientId = PnetLogic.CreateClient(clientParams);
    }

    /**
     * Returns the task id on success or the negative native result on failure, and -1 when the
     * client was never created.
     */
    public int send(StRequest request, TaskCallback callback) {
        if (clientId == 0) {
            Logger2.error("PnetClient", "clinetId is 0 ,client create fail!");
            return -1;
        }
        // The id is taken and the task registered before PnetLogic.Send, so native callbacks that
        // arrive during or right after the send find it in TaskManager.
        int taskId = idSequence.getAndIncrement();
        TaskManager.getInstance().putTask(taskId, new PnetTask(taskId, request, callback));

        // The V2 profile path is used only when the builder enabled it and the callback implements
        // ProfileTaskCallback; a plain TaskCallback gets false even with the flag set.
        boolean taskProfileV2 = taskProfileV2Enabled && callback instanceof ProfileTaskCallback;
        int ret = PnetLogic.Send(clientId, taskId, request, taskProfileV2);
        // a negative result is the native error code, otherwise the task id is returned
        if (ret > -1) {
            ret = taskId;
        }
        return ret;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native client when this object is collected.
        PnetLogic.DestroyClient(clientId, 1);
        super.finalize();
    }

    /**
     * Converts the set to the int codes the native side takes, in the set's iteration order, which
     * a HashSet does not fix. For example, {kProtocolHttp1_1, kProtocolHttp2} gives two entries in
     * either order, while null or empty gives a single HTTP/1.1 code.
     */
    private int[] toProtocolValues(Set<TProtocolVersion> protocols) {
        int[] result;
        if (protocols == null || protocols.size() <= 0) {
            result = new int[1];
            result[0] = TProtocolVersion.kProtocolHttp1_1.value();
        } else {
            List<TProtocolVersion> pList = new ArrayList<>(protocols);
            result = new int[SafeCollections.size(pList)];
            for (int i=0; i<result.length; i++) {
                result[i] = SafeCollections.get(pList, i).value();
            }
        }
        return result;
    }
}
