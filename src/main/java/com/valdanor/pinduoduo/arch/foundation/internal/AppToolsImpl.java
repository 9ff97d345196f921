/*
 * Gathers app-level facts for AppTools: manifest metadata, version, process name, foreground state
 * and values stored in the APK's signing blocks. The constructor registers an activity lifecycle
 * tracker at once and defines every other value as a Valuable chain or a Functions.cache supplier.
 * The signing blocks feed three values. One slot holds JSON whose "channel" field becomes
 * channelV2; another holds a length-prefixed string exposed as dynamicPackagingInfo. Version
 * values prefer the InitProvider and fall back to PackageInfo.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeUnboxingUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;
import com.valdanor.pinduoduo.arch.foundation.function.EFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.ApkSignatureReader;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;

import org.json.JSONObject;

public class AppToolsImpl extends AbstractAppTools {

    private static final String subtypeKey = "volantis.subtype";

    private static final String internalNoKey = "volantis.internalNo";
    /**
     * Key of the signing-block entry holding the JSON text parsed by parseSignatureInfo.
     */
    private static int internalNoSlot = 419652935;

    /**
     * Key of the signing-block entry holding the length-prefixed string read by
     * readSignatureChannel.
     */
    private static int channelSlot = 677589269;

    private final Application application;
    private final Supplier<String> subtypeSupplier;
    private final Supplier<Long> internalNoSupplier;
    private final Supplier<Bundle> metaDataSupplier;
    private final Supplier<Integer> versionCodeSupplier;
    private final Supplier<String> versionNameSupplier;
    private final Valuable<JSONObject> signatureInfo;
    private final Valuable<String> dynamicPackaging;
    private final Supplier<String> processNameSupplier;
    private final Foundation.InitProvider initProvider;
    private final AppStateCallbacks lifecycleTracker;
    /**
     * Copy-on-write list shared with the lifecycle tracker, so adding or removing a listener does
     * not disturb an iteration already in progress.
     */
    private final List<AppStateListener> listeners;

    public AppToolsImpl(final Foundation.InitCallback initCallback, Application application, Foundation.InitProvider initProvider) {
        this.application = application;
        this.initProvider = initProvider;

        listeners = new CopyOnWriteArrayList<>();
        lifecycleTracker = new AppStateCallbacks(listeners);
        // Registration happens at construction, so foreground tracking counts only activities
        // started after AppTools was built.
        application.registerActivityLifecycleCallbacks(lifecycleTracker);

        final Valuable<ApplicationInfo> applicationInfo = Valuable.call(() -> loadApplicationInfo(application));
        final Valuable<PackageInfo> packageInfo = Valuable.call(() -> loadPackageInfo(application));
        this.metaDataSupplier = Functions.cache(() -> extractMetaData(applicationInfo));
        this.subtypeSupplier = Functions.cache(() -> readSubtype());
        this.internalNoSupplier = Functions.cache(() -> readInternalNo());
        // If reading the signing blocks fails, the error goes to initCallback and an empty
        // SparseArray is used instead. That makes signatureInfo an empty JSON object,
        // dynamicPackaging an empty string and channelV2 "UNKNOWN".
        Valuable<SparseArray> signatureSupport = Valuable.call(() -> readSignatureIds(application))
                .onErrorResume(e -> fallbackSignatureIds(initCallback, e));

        this.signatureInfo = signatureSupport.map((EFunction<SparseArray, JSONObject>) signatures -> parseSignatureInfo(signatures)).forever();
        this.dynamicPackaging = signatureSupport.map((EFunction<SparseArray, String>) signatures -> readSignatureChannel(signatures)).forever();
        this.channelV2 = signatureInfo.map(signature -> readChannel(signature)).forever();

        this.versionNameSupplier = Functions.cache(() -> resolveVersionName(initProvider, packageInfo));
        this.versionCodeSupplier = Functions.cache(() -> resolveVersionCode(initProvider, packageInfo));
        this.processNameSupplier = Functions.cache(() -> readProcessName(application));
    }

    private static ApplicationInfo loadApplicationInfo(Application application) throws Exception {
        return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
    }

    private static PackageInfo loadPackageInfo(Application application) throws Exception {
        return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
    }

    private static Bundle extractMetaData(Valuable<ApplicationInfo> applicationInfo) {
        Bundle metaData = null;
        try {
            metaData = applicationInfo.get().metaData;
        } catch (Exception e) {
            //ignore
        }
        // Returns Bundle.EMPTY rather than null, so readSubtype and readInternalNo can call
        // getters on it directly.
        return metaData == null ? Bundle.EMPTY : metaData;
    }

    private String readSubtype() {
        return metaData().getString(subtypeKey, "");
    }

    private Long readInternalNo() {
        long no = -1L;
        String name = metaData().getString(internalNoKey);
        if (!TextUtils.isEmpty(name)) {
            try {
                // The value's last character is dropped before parsing, so "1024a" gives 1024. A
                // missing or empty value, or a parse failure such as a one-character value, leaves
                // -1.
                no = Long.parseLong(name.substring(0, name.length() - 1));
                return no;
            } catch (RuntimeException e) {
                //ignore
            }
        }
        return no;
    }

    private static SparseArray readSignatureIds(Application application) throws Exception {
        String apkPath = application.getApplicationInfo().sourceDir;
        return ApkSignatureReader.readSigningBlocks(apkPath);
    }

    private static SparseArray fallbackSignatureIds(Foundation.InitCallback callback, Exception e) throws Exception {
        callback.onException("Find SignatureV2 IDs failed", e);
        return new SparseArray();
    }

    private static JSONObject parseSignatureInfo(SparseArray signatures) throws Exception {
        // An absent entry yields an empty object; text that is not valid JSON throws JSONException
        // into the Valuable chain.
        Buffer blockEntry = (Buffer)signatures.get(internalNoSlot);
        if (blockEntry != null) {
            return new JSONObject(blockEntry.readUtf8());
        } else {
            return new JSONObject();
        }
    }

    private static String readSignatureChannel(SparseArray signatures) throws Exception {
        Buffer blockEntry = (Buffer)signatures.get(channelSlot);
        long slot;
        // The entry is a 4-byte little-endian length followed by that many UTF-8 bytes. After
        // readIntLe, size counts only the remaining bytes, so a length past the end gives "". For
        // example, bytes 05 00 00 00 followed by "abcde" yield "abcde".
        if (blockEntry != null && (slot = blockEntry.readIntLe()) <= blockEntry.size()) {
            return blockEntry.readUtf8(slot);
        }
        return "";
    }

    private static String readChannel(JSONObject signatureInfo) throws Exception {
        // A missing "channel" field gives "UNKNOWN", which channelComposite also treats as having
        // no channel.
        return signatureInfo.optString("channel", "UNKNOWN");
    }

    private static String resolveVersionName(Foundation.InitProvider initProvider, Valuable<PackageInfo> packageInfo) {
        // A non-null provider value wins. Otherwise PackageInfo's name is used, with "0.0.0" when
        // that name is null or loading the package info fails.
        String ret = initProvider.versionName();
        if (ret != null) {
            return ret;
        }
        ret = packageInfo.map((EFunction<PackageInfo, String>) info -> versionNameOf(info)).onErrorReturn("0.0.0").get();
        return ret;
    }

    private static String versionNameOf(PackageInfo packageInfo) throws Exception {
        return packageInfo.versionName == null ? "0.0.0" : packageInfo.versionName;
    }

    private static Integer resolveVersionCode(Foundation.InitProvider initProvider, Valuable<PackageInfo> packageInfo) {
        // Provider codes of 0 or more win, so the default -1 falls back to
        // PackageInfo.versionCode; a failed lookup gives 0.
        int ret = initProvider.versionCode();
        if (ret >= 0) {
            return ret;
        }
        return packageInfo.map((EFunction<PackageInfo, Integer>) info -> versionCodeOf(info)).onErrorReturn(0).get();
    }

    private static Integer versionCodeOf(PackageInfo packageInfo) throws Exception {
        return packageInfo.versionCode;
    }

    private static String readProcessName(Application application) {
        String name = ProcessNameHelper.getProcessName(application);
        // A null or empty name becomes "UNKNOWN".
        return TextUtils.isEmpty(name) ? "UNKNOWN" : name;
    }

    @Override
    public String deviceId() {
        String deviceId = initProvider.pddId();
        // A null pddId becomes an empty string; DeviceToolsImpl URL-encodes this value directly.
        return deviceId == null ? "" : deviceId;
    }

    @Override
    public String packageName() {
        return application.getPackageName();
    }

    @Override
    public Bundle metaData() {
        return metaDataSupplier.get();
    }

    @Override
    public String subtype() {
        return subtypeSupplier.get();
    }

    @Override
    public long internalNo() {
        return SafeUnboxingUtils.safeLongUnboxing(internalNoSupplier.get());
    }

    @Override
    public String versionName() {
        return versionNameSupplier.get();
    }

    @Override
    public int versionCode() {
        return SafeUnboxingUtils.intValue(versionCodeSupplier.get());
    }

    @Override
    public <T> T systemService(String name) {
        // Unchecked cast: the caller's target type decides the result type, and a mismatch
        // surfaces only as ClassCastException where the value is assigned.
        return (T) SensitiveApiGuard.getSystemService(application, name);
    }

    @Override
    public String processName() {
        return processNameSupplier.get();
    }

    @Override
    public boolean isForeground() {
        // Foreground means the tracker counts at least one started activity.
        return lifecycleTracker.getStartedCount() > 0;
    }

    @Override
    public Valuable<String> dynamicPackagingInfo() {
        return dynamicPackaging;
    }

    @Override
    public void addAppStateListener(AppStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAppStateListener(AppStateListener listener) {
        listeners.remove(listener);
    }
}
