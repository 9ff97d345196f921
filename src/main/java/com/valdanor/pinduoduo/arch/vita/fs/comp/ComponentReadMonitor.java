/*
 * Implements ComponentReadListener by sending each read stage to the Vita reporter under the id
 * given at construction, with a "type" dimension naming the stage. onReadBegin, onReadValidateFail
 * and onReadRelease report on the caller's thread. onReadLocalCompExist and onReadValidatePass
 * queue their work as io tasks. Comps that are ReleasableComp add store details and read
 * statistics. Float metrics go in the fourth onReport argument and long metrics in the fifth.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class ComponentReadMonitor implements ComponentReadListener {
    private static final String logTag = "Vita.ComponentReadMonitor";

    /**
     * Set per instance, unlike the fixed ids in CompReadErrorMonitor, so each monitor can report
     * under its own id.
     */
    private final long reportId;

    public ComponentReadMonitor(final long reportId) {
        this.reportId = reportId;
    }

    @Override
    public void onReadBegin(final String compId) {
        final HashMap<String, String> dimensions = new HashMap<>();
        SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(dimensions, "type", "onReadBegin");

        VitaContext.getVitaReporter().onReport(reportId, dimensions, null, null, null);
        Logger.debug(logTag, "onReadBegin, compId: %s", compId);
    }

    @Override
    public void onReadLocalCompExist(final String compId, final String version, final boolean isBackup, final long readLockTime) {
        // The report is built and sent on an io thread, so this method returns as soon as the task
        // is queued.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompReadMonitor#onReadLocalCompExist", new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> dimensions = new HashMap<>();
                SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
                SafeCollections.put(dimensions, "type", "onReadLocalCompExist");
                SafeCollections.put(dimensions, "compVersion", version);
                SafeCollections.put(dimensions, "doExtractBackup", String.valueOf(isBackup));
                // The V3 flag is derived from compId alone through V3CompUtils.
                SafeCollections.put(dimensions, "isV3Update", String.valueOf(V3CompUtils.isV3Comp(compId)));

                final HashMap<String, Long> ints = new HashMap<>();
                // The lock wait time is the only long metric and goes in the fifth onReport
                // argument.
                SafeCollections.put(ints, "lockReadCost", readLockTime);
                VitaContext.getVitaReporter().onReport(reportId, dimensions, null, null, ints);
                Logger.debug(logTag, "onReadLocalCompExist, compId: %s, lockCost: %s", compId, readLockTime);
            }
        });
    }

    @Override
    public void onReadValidatePass(final String compId, final DirectoryVitaComp comp) {
        // Only the version is read before posting. dirName, the ReleasableComp fields and the size
        // are read later on the io thread from the captured comp.
        final String version = comp.getVersion();
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompReadMonitor#onReadValidatePass", new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> dimensions = new HashMap<>();
                SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
                SafeCollections.put(dimensions, "type", "onReadValidatePass");
                SafeCollections.put(dimensions, "compVersion", version);
                SafeCollections.put(dimensions, "dirName", comp.getDirName());
                // These store details exist only on ReleasableComp, so other comps report without
                // them.
                if (comp instanceof ReleasableComp) {
                    final ReleasableComp rc = (ReleasableComp) comp;
                    SafeCollections.put(dimensions, "mcmGroup", rc.getMcmGroup());
                    SafeCollections.put(dimensions, "independentStore", String.valueOf(rc.isDirPrefixedByCompId()));
                    SafeCollections.put(dimensions, "useNewDir", String.valueOf(((ReleasableComp) comp).usesNewDir()));
                }

                final HashMap<String, Float> ints = new HashMap<>();
                // Size is divided by 1024 as a float, e.g. 3072 gives 3.0.
                SafeCollections.put(ints, "compSize", comp.getCompSize() / 1024.f);
                VitaContext.getVitaReporter().onReport(reportId, dimensions, null, ints, null);
                Logger.debug(logTag, "onReadValidatePass, compId: %s, compSize: %s", compId , comp.getCompSize() / 1024.f);
            }
        });
    }

    @Override
    public void onReadValidateFail(String compId, DirectoryVitaComp comp, String err) {
        final HashMap<String, String> dimensions = new HashMap<>();
        SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(dimensions, "type", "onReadValidateFail");
        SafeCollections.put(dimensions, "compVersion", comp.getVersion());
        SafeCollections.put(dimensions, "dirName", comp.getDirName());
        if (comp instanceof ReleasableComp) {
            final ReleasableComp rc = (ReleasableComp) comp;
            SafeCollections.put(dimensions, "mcmGroup", rc.getMcmGroup());
            SafeCollections.put(dimensions, "independentStore", String.valueOf(rc.isDirPrefixedByCompId()));
            SafeCollections.put(dimensions, "useNewDir", String.valueOf(((ReleasableComp) comp).usesNewDir()));
        }

        // The error text travels as an attribute in a map from ConcurrentMapBuilder, while the
        // comp details stay in dimensions.
        final Map<String, String> attributes = ConcurrentMapBuilder.<String>of("errMsg", err).build();
        VitaContext.getVitaReporter().onReport(reportId, dimensions, attributes, null, null);
        Logger.debug(logTag, "onReadValidateFail, compId: %s, compSize: %s", compId , comp.getCompSize() / 1024.f);
    }

    @Override
    public void onReadRelease(String compId, DirectoryVitaComp comp) {
        final HashMap<String, String> dimensions = new HashMap<>();
        SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(dimensions, "type", "onReadRelease");
        SafeCollections.put(dimensions, "compVersion", comp.getVersion());

        // Stays 0 for comps that are not ReleasableComp, and the log line below then shows 0.
        int readFileCount = 0;
        final HashMap<String, Float> ints = new HashMap<>();
        // Total file count comes from listFiles and is stored as a float metric.
        SafeCollections.put(ints, "compFileCount", Integer.valueOf(SafeCollections.size(comp.listFiles())).floatValue());
        if (comp instanceof ReleasableComp) {
            readFileCount = SafeCollections.size(((ReleasableComp) comp).getReadFiles());
            SafeCollections.put(ints, "readFileCount", (float) readFileCount);
            // Rate is read files over listed files, e.g. 3 of 12 gives 0.25. Float division by an
            // empty listing yields NaN or Infinity rather than throwing.
            SafeCollections.put(ints, "readFileRate", readFileCount / Integer.valueOf(SafeCollections.size(comp.listFiles())).floatValue());

            // Life time is current uptimeMillis minus the comp's time of birth, e.g. 90000 - 60000
            // = 30000.
            SafeCollections.put(ints, "lifeTime", (float) (SystemClock.uptimeMillis() - ((ReleasableComp) comp).getTimeOfBirth()));
        }
        VitaContext.getVitaReporter().onReport(reportId, dimensions, null, ints, null);
        Logger.debug(logTag, "onReadRelease, compId: %s, readFiles: %s", compId, readFileCount);
    }
}
