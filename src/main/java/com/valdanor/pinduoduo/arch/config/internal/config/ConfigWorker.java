/*
 * Keeps the app's remote key-value configuration current by downloading a full or patched config
 * blob and a separate gray map, then swapping them into the context's stores and notifying
 * listeners. Version notices arrive through onConfigVersion, which queues a NoneGrayConfigTask on
 * commonController when the version is above the stored header version and not blacklisted; load
 * queues both kinds of task. The common task fetches an index, takes its "default" item, tries a
 * binary patch against the locally cached raw bytes, falls back to the full download, checks md5,
 * and hands the bytes to writeStaticConfig, which persists them, parses them and records cv and
 * cvv. updateData swaps maps under the worker's lock and dispatches the keys that changed.
 * checkUpdateStat and configUpdateResult are shared fields filled in during a run and reset once
 * the stat event has been dispatched.
 */
package com.valdanor.pinduoduo.arch.config.internal.config;

import android.os.SystemClock;
import android.text.TextUtils;

import b.d;
import b.e;
import b.n;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.patch.apply.Patcher;
import com.valdanor.pinduoduo.arch.config.internal.ITrigger;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ConfigCvvConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VerConsumer;
import com.valdanor.pinduoduo.arch.config.internal.util.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.CommonResourceSupplier;
import com.valdanor.pinduoduo.arch.config.internal.util.HttpHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.NativeHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.SafeHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.SingleTaskController;
import com.valdanor.pinduoduo.arch.config.internal.util.UngzipFunction;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDateManager;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.Loggers;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Schedulers;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.arch.foundation.util.Optional;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.u;

public class ConfigWorker {

    /**
     * One interceptor instance shared by every config download call built in this class.
     */
    private static final UngzipFunction func = new UngzipFunction();
    /**
     * Name, resolved through the context's filer, of the file holding the last applied full config
     * bytes, which serve as the base for later patches.
     */
    private static final String RAW_NAME = "config_raw_data.txt";

    private final ITrigger.IContext context;
    private final FileHelper file;
    /**
     * Gray fetches and common fetches go through separate controllers, and each task reports done
     * only to its own controller.
     */
    private final SingleTaskController grayController = new SingleTaskController();
    private final SingleTaskController commonController = new SingleTaskController();
    /**
     * Supplies the scheduler used only to delay the gray task.
     */
    private final Supplier<ScheduledExecutorService> service = Foundation.instance().resourceSupplier().scheduledSingle();
    private final Loggers.TagLogger logger = BaseComponentLoggerUtil.getLogger("RemoteConfig.ConfigWorker");
    /**
     * Used both in the gray request and in the unversioned config URL.
     */
    private final Supplier<String> appNumber;
    // Avoid checking multiply time for a specified version.
    private final Set<Long> blackList = Collections.synchronizedSet(new HashSet<Long>());
    private final Environment env = Foundation.instance().environment();
    /**
     * Only ever raised, so a cvv-change event fires once per new highest version even if the same
     * notice repeats.
     */
    private volatile long recordVer;

    /**
     * Set by onConfigVersion and the common task, reported together by dispatchConfigStatEvent,
     * then reset to "none_state".
     */
    private String checkUpdateStat = "none_state";
    private String configUpdateResult = "none_state";

    public ConfigWorker(ITrigger.IContext context) {
        this.context = context;
        this.appNumber = CommonResourceSupplier.oldAppNumberSupplier;
        file = new FileHelper();
    }

    /**
     * Acts only when NativeHelper.useFul() is true. Example: stored header ver 100, notice 105 not
     * blacklisted, recordVer 0: a task is submitted, status becomes "require_update", recordVer
     * becomes 105 and a (100, 105) cvv event is dispatched. A second 105 notice submits another
     * task but dispatches nothing. A notice of 100 or less only marks status up to date.
     */
    public void onConfigVersion(long ver) {
        if (NativeHelper.useFul()) {
            long cver = curVer();
            if (ver > cver) {
                // recheck if got bigger ver
                if (!blackList.contains(ver)) {
                    commonController.submit(new NoneGrayConfigTask(ver));
                    checkUpdateStat = "require_update";
                    logger.i("current version:" + cver + "  new version:" + ver);
                } else {
                    // A version that already failed is treated as up to date rather than fetched
                    // again.
                    UpdateToDateManager.get().updateConfigStatus(true);
                }

                // setup the most Version number
                if (ver > this.recordVer) {
                    this.recordVer = ver;
                    dispatchConfigCvvChange(cver, ver);

                }
            } else {
                UpdateToDateManager.get().updateConfigStatus(true);
            }
        }
    }

    /**
     * The common task gets a null version, so it uses the time-bucketed default URL; passing false
     * to the gray task makes immediate true, so it is scheduled with zero delay.
     */
    public void load() {
        commonController.submit(new NoneGrayConfigTask(null));
        grayController.submit(new GrayConfigTask(false));
    }

    public void onInit() {
    }

    /**
     * Stops both controllers before wiping, empties both stores with notify on so listeners
     * receive every removed key, deletes the cached raw file so no later update can be patched
     * against stale bytes, and dispatches version "0".
     */
    public void onClear() {
        commonController.stop();
        grayController.stop();
        updateData(true, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());
        file.clear();
        context.dispatcher().dispatchEvents(new VerConsumer("0", 2));
    }

    /**
     * A null map leaves that store untouched, and both null returns at once. The before and after
     * snapshots are taken inside the same lock as the replace, so the computed diff reflects
     * exactly this swap; the event is dispatched outside the lock.
     */
    void updateData(boolean notify, Map<String, String> nglike, Map<String, String> diff) {
        if (nglike == null && diff == null) {
            return;
        }
        Map<String, String> old = null;
        Map<String, String> configAll = null;
        synchronized (this) {
            if (notify) {
                old = context.config().getGeneralAll(false);
            }
            if (nglike != null) {
                context.configNoneGray().replace(nglike);

            }

            if (diff != null) {
                context.configGray().replace(diff);
            }
            if (notify) {
                configAll = context.config().getGeneralAll(true);
            }
        }
        if (notify) {
            // old and configAll are both non-null here because they were read under the same
            // notify condition.
            Map<String, String> focusConfigDiff = combine(old, configAll);
            if (!focusConfigDiff.isEmpty()) {
                context.dispatcher().dispatchEvents(new ConfigConsumer(focusConfigDiff));
            }
        }
    }

    /**
     * Reports every key that was added, removed or changed across the union of both key sets;
     * values in the result are always null, so only the key set carries meaning. Example: old
     * {a=1,b=2}, now {a=1,b=3,c=4} gives {b=null,c=null}. Both maps must be non-null.
     */
    private Map<String, String> combine(Map<String, String> old, Map<String, String> now) {
        Set<String> keys = new HashSet<>(old.keySet());
        keys.addAll(now.keySet());
        Map<String, String> diff = new HashMap<>();
        for (String key : keys) {
            String oldValue = old.get(key);
            String nowValue = now.get(key);
            if (!Objects.equals(oldValue, nowValue)) {
                diff.put(key, null);
            }
        }
        return diff;
    }

    /**
     * Defaults to 0 when nothing is stored, so the first notice of any positive version triggers a
     * fetch.
     */
    private long curVer() {
        return context.common().get("config_header_ver", 0L);
    }

    /**
     * All methods synchronize on this helper, so reading, writing and deleting the raw file cannot
     * interleave.
     */
    class FileHelper {

        /**
         * Returns null when the file does not exist; the source is closed in the finally block
         * even if reading throws.
         */
        synchronized byte[] readLocalBytes() {
            File oldFile = context.filer().locate(RAW_NAME);
            byte[] bytes = null;
            if (oldFile.exists()) {
                e byteString = n.a(n.a(oldFile));
                try {
                    bytes = byteString.r();
                } finally {
                    IOUtils.closeQuietly(byteString);
                }
            }
            return bytes;
        }

        /**
         * Replaces the stored bytes; the finally block closes the sink even when writing throws.
         */
        synchronized void write(byte[] bytes) throws FileNotFoundException {
            File file = context.filer().locate(RAW_NAME);
            d sink = n.a(n.b(file));
            try {
                sink.c(bytes);
                sink.close();
            } finally {
                IOUtils.closeQuietly(sink);
            }
        }

        synchronized void clear() {
            context.filer().locate(RAW_NAME).delete();
        }
    }

    /**
     * One entry of the index response: cvv is the version stored as the header version, cv is
     * compared with "local_cv", url is the full download, md5 checks the result, and diff maps a
     * previous cv to a patch URL.
     */
    public static class CItem {
        @SerializedName("cvv")
        public Long cvv;
        @SerializedName("v")
        public String cv;
        @SerializedName("u")
        public String url;
        @SerializedName("m")
        public String md5;
        @SerializedName("d")
        public Map<String, String> diff;

        /**
         * Swaps a null diff for an empty map so onCItem can look it up without a null check; the
         * item is valid only when cvv, cv, url and md5 are all present.
         */
        boolean valid() {
            if (diff == null) {
                diff = Collections.emptyMap();
            }
            return cvv != null && !TextUtils.isEmpty(cv) &&
                    !TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5);
        }

        @Override
        public String toString() {
            return "CItem{" +
                    "cvv=" + cvv +
                    ", cv='" + cv + '\'' +
                    ", url='" + url + '\'' +
                    ", md5='" + md5 + '\'' +
                    ", diff=" + diff +
                    '}';
        }
    }

    /**
     * Body of the gray response; its map replaces the whole gray store.
     */
    public static class GrayConfigEntity {
        @SerializedName("grays")
        public Map<String, String> data;

        @Override
        public String toString() {
            return "GrayConfigEntity{" +
                    "grays=" + data +
                    '}';
        }
    }

    /**
     * The referenced value records the task's stage: the class object as the initial marker, then
     * the ScheduledFuture once scheduled, then the QuickCall once issued, and null after cancel.
     * Each step is a compareAndSet, so a cancel and a stage change cannot both take effect.
     */
    class GrayConfigTask extends AtomicReference<Object>
            implements SingleTaskController.Task, Runnable {

        /**
         * Creation time; the random delay is reduced by the time already elapsed since then.
         */
        private long millis = SystemClock.elapsedRealtime();
        private final boolean immediate;

        public GrayConfigTask(boolean forceFront) {
            super(GrayConfigTask.class);
            this.immediate = !forceFront;
        }

        @Override
        public boolean cancel(SingleTaskController.Task newTask) {
            if (newTask == null) {
                Object prev = getAndSet(null);
                if (prev instanceof ScheduledFuture) {
                    ((ScheduledFuture<?>) prev).cancel(false);
                } else if (prev instanceof QuickCall) {
                    ((QuickCall) prev).cancel();
                }
                return true;
            }
            return false;
        }

        /**
         * Random 0 to 300 seconds minus elapsed time, clamped at 0, or 0 when immediate. Example:
         * random 120000 ms, task created 50000 ms ago, so the delay is 70000 ms.
         */
        long computeDelayedMillis() {
            long mills = (long) (Math.random() * 300 * 1000) - (SystemClock.elapsedRealtime() - millis);
            return immediate || mills < 0 ? 0 : mills;
        }

        @Override
        public void start(SingleTaskController controller) {
            logger.i("Begin gray task");
            if (get() == GrayConfigTask.class) {
                Object prev = GrayConfigTask.this.getClass();
                long delay = computeDelayedMillis();
                ScheduledFuture<?> future = service.get().schedule(this, delay, TimeUnit.MILLISECONDS);
                if (!compareAndSet(prev, future)){
                    future.cancel(false);
                }
            }
        }

        @Override
        public void run() {
            logger.i("Do run gray task");
            Object prev;
            do {
                prev = get();
                if (prev == GrayConfigTask.this.getClass()){
                    continue;
                }
                break;
            } while (true);
            if(prev != null){
                QuickCall call = HttpHelper.buildGrayConfigCall(context.common().get("cur_uid"), appNumber);
                // Moving from the future to the call must succeed, otherwise a cancel happened in
                // between and the request is never enqueued.
                if (compareAndSet(prev, call)) {
                    call.enqueue(new QuickCall.Callback<GrayConfigEntity>() {
                        @Override
                        public void onResponse(Response<GrayConfigEntity> response) {
                            GrayConfigEntity entity = response.body();
                            if (response.isSuccessful() && entity!=null && entity.data!=null){
                                logger.i("Gray entity: %s", entity);
                                // Passing null for the non-gray map updates only the gray store.
                                updateData(true, null, entity.data);
                            }else {
                                logger.e("Illegal Gray Response: %s, error body: %s", response.rawResponse(), response.errorBody());
                            }
                            // done is reported on success, on a bad response and on failure alike,
                            // so the controller is always released.
                            grayController.done(GrayConfigTask.this);
                        }

                        @Override
                        public void onFailure(IOException exception) {
                            logger.e(exception, "Get gray config failed. " + exception.getMessage());
                            grayController.done(GrayConfigTask.this);
                        }
                    });
                }
            }
        }
    }

    /**
     * The boolean is a cancelled flag, set by cancel and checked before the request and before
     * writing results. A null ver means an unversioned load; a non-null ver comes from a version
     * notice.
     */
    class NoneGrayConfigTask extends AtomicReference<Boolean>
            implements SingleTaskController.Task, Runnable {

        private SafeHelper safe;
        private Long ver;
        public NoneGrayConfigTask(Long ver) {
            super(false);
            this.safe = new SafeHelper();
            this.ver = ver;
        }

        @Override
        public boolean cancel(SingleTaskController.Task newTask) {
            if (newTask == null) {
                set(true);
                return true;
            }

            return false;
        }


        @Override
        public void start(SingleTaskController controller) {
            // The work runs on the io scheduler, not on the caller's thread.
            Valuable.run(this, Schedulers.io());
        }

        private String curCv() {
            return context.common().get("local_cv");
        }

        /**
         * Marks status not up to date at the start. An IOException leaves ok true, so the version
         * is not blacklisted, while a RuntimeException or an unusable item sets ok false.
         */
        @Override
        public void run() {
            logger.i("Begin Common task with ver %s", ver);
            UpdateToDateManager.get().updateConfigStatus(false);
            checkUpdateStat = "require_update";
            boolean ok = true;
            String url = toRealUrl();
            try {
                if (ver != null) {
                    safe.maybeSleep(ver);
                }
                // Checked after maybeSleep returns, so a cancel that arrived meanwhile stops the
                // request.
                if (get()) {
                    return;
                }
                QuickCall call = QuickCall.ofSDK(url).addHeader("Cache-Control", "no-store").addInterceptor(func).build();
                Response<Map<String, CItem>> response = call.execute(new TypeToken<Map<String, CItem>>() {
                }.getType());
                if (!response.isSuccessful()) {
                    configUpdateResult = "update_failure";
                    logger.w("Unexpected %s, body: %s", response.rawResponse(), response.errorBody());
                } else {
                    Optional<CItem> cItem = Optional.ofNullable(response.body())
                            .map(new Function<Map<String, CItem>, CItem>() {
                                @Override
                                public CItem apply(Map<String, CItem> map) {
                                    // Only the "default" entry is used; an empty body or a missing
                                    // entry makes ok false.
                                    return map.get("default");
                                }
                            });
                    ok = cItem.isPresent() && cItem.get().valid() && onCItem(cItem.get());
                }
            } catch (RuntimeException re) {
                logger.e(re, "Unexpected Exception on clist: %s", url);
                configUpdateResult = "update_failure";
                ok = false;
            } catch (IOException e) {
                configUpdateResult = "update_failure";
                logger.w(e, "Failed on clist: %s", url);
            }

            // Blacklisting and setLast apply only to version-driven tasks.
            if (ver != null) {
                if (!ok) {
                    blackList.add(ver);
                }
                safe.setLast(ver);
            }
            // The controller is released before the stat event is sent.
            commonController.done(NoneGrayConfigTask.this);
            // Status is marked up to date only when new bytes were actually written in this run.
            if (Objects.equals(configUpdateResult, "update_success")) {
                UpdateToDateManager.get().updateConfigStatus(true);
            }
            dispatchConfigStatEvent();
        }

        /**
         * Versioned URLs use the host from "v.configV2.host", falling back to the constant when
         * that is empty or u.e returns null, and pad the version to eight digits: 1234 becomes
         * "00001234.gz". Unversioned URLs append "prod" or "test" and round seconds down to the
         * minute, so 125 becomes 120 and the query stays the same for a whole minute.
         */
        private String toRealUrl() {
            String url;
            if (ver != null) {
                String constUrl = "https://config-cdn.example/app_config/v2/";
                String nurl = context.config().get("v.configV2.host", constUrl);
                if (nurl.isEmpty() || u.e(nurl) == null) {
                    nurl = constUrl;
                }
                url = nurl + String.format(Locale.US, "%08d", ver) + ".gz";
            } else {
                long nowTime = System.currentTimeMillis() / 1000;
                nowTime = nowTime - nowTime % 60;
                url = "https://config-cdn.example/app_config/v2/" + appNumber.get()
                        + (env.isProd() ? "prod" : "test")
                        + ".gz?query_time=" + nowTime;
            }
            return url;
        }

        /**
         * An unversioned fetch whose cvv is below the stored one is ignored and counts as success.
         * A matching cv stores only the cvv. Otherwise a patch keyed by the current cv is applied
         * to the cached bytes and checked; any failure falls back to the full url, and a failed
         * full download returns false.
         */
        private boolean onCItem(CItem item) throws FileNotFoundException {
            boolean ok = true;
            String curCv = curCv();
            if (ver == null && item.cvv < curVer()) {
                logger.w("ver:null and item.cvv < curVer");
                checkUpdateStat = "not_update";
                return true;
            }

            if (Objects.equals(curCv, item.cv)) {
                logger.w("curCv == item.cv");
                checkUpdateStat = "not_update";
                workingSucceed(null, null, item.cvv);
                return true;
            }
            checkUpdateStat = "require_update";

            byte[] byteArray = null;
            String diffUrl = item.diff.get(curCv);
            if (diffUrl != null) {
                try {
                    byte[] prev = file.readLocalBytes();
                    if (prev != null) {
                        QuickCall call = QuickCall.ofSDK(diffUrl).addInterceptor(func).build();
                        byte[] diff = call.toByteArray();
                        byteArray = Patcher.patch(prev, diff);
                    }
                } catch (IOException e) {
                    configUpdateResult = "update_failure";
                    logger.w("io exception");
                } catch (Exception e) {
                    logger.w(e, "Apply patch failed");
                    configUpdateResult = "update_failure";
                }

                // A patched result failing md5 is dropped so the full download runs instead.
                if (byteArray != null && !Util.md5(byteArray, item.md5)) {
                    logger.w("patchUrl md5 failure");
                    checkUpdateStat = "check_failure";
                    byteArray = null;
                }
            }
            if (byteArray == null) {
                QuickCall call = QuickCall.ofSDK(item.url).addInterceptor(func).build();
                // An IOException from this download is not caught here and propagates to run.
                byteArray = call.toByteArray();

                if (!Util.md5(byteArray, item.md5)) {
                    logger.w("url md5 failure");
                    checkUpdateStat = "check_failure";
                    byteArray = null;
                }
            }

            if (byteArray != null) {
                configUpdateResult = "update_success";
                workingSucceed(byteArray, item.cv, item.cvv);
            }

            if (byteArray == null) {
                ok = false;
            }
            return ok;
        }


        /**
         * Skips writing if the task was cancelled; null bytes mean only cvv is stored.
         */
        private void workingSucceed(byte[] byteArray, String cv, long cvv) throws FileNotFoundException {
            if (get()) {
                // Cancelled
                return;
            }
            writeStaticConfig(true, byteArray, cv, cvv);
        }
    }

    /**
     * Bytes are parsed as a flat JSON string map before the file is written, so an exception from
     * parsing leaves the cached file unchanged. "local_cv" is stored only together with new bytes,
     * while cvv is always stored; notify also dispatches the new version.
     */
    public void writeStaticConfig(boolean notify, byte[] byteArray, String cv, long cvv) throws FileNotFoundException {
        if (byteArray != null) {
            String byteString = new String(byteArray);
            Gson gson = Foundation.instance().resourceSupplier().safeGson().get();
            Map<String, String> result = gson.fromJson(byteString, new TypeToken<Map<String, String>>() {
            }.getType());
            file.write(byteArray);
            updateData(notify, result, null);
            context.common().put("local_cv", cv);
        }
        // store ver to local storage
        context.common().put("config_header_ver", cvv);
        if (notify) {
            context.dispatcher().dispatchEvents(new VerConsumer(String.valueOf(cvv), 2));
        }
    }

    /**
     * Reports both stats and then resets them, so the next run starts from "none_state".
     */
    private void dispatchConfigStatEvent() {
        Dispatcher.get().onConfigUpdateStatEvent(checkUpdateStat, configUpdateResult);
        resetStat();
        logger.i("dispatch config stat event successful");
    }

    /**
     * preVer is the stored header version and recordVer the new highest version seen.
     */
    private void dispatchConfigCvvChange(long preVer, long recordVer) {
        context.dispatcher().dispatchEvents(new ConfigCvvConsumer(String.valueOf(preVer), String.valueOf(recordVer)));
        logger.i("version change curCvv: %d newCvv %d", preVer, recordVer);
    }

    private void resetStat() {
        checkUpdateStat = "none_state";
        configUpdateResult = "none_state";
    }
}
