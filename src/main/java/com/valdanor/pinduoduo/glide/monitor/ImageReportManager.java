/*
 * Looks up image-report ids and sampling rates from a lazily created ImageReportDelegate. Each
 * public getter goes through getImplementation, which reuses the delegate cached in the singleton.
 * If none is cached, it builds one from ImplRegistry.monitorClass by reflection. If no class is
 * registered or instantiation fails, it falls back to a NoopImageReport. That fallback is not
 * cached, so later calls try creation again.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.glide.business.ImplRegistry;

public class ImageReportManager {
    /**
     * Lazily created by getInstance; its synchronized body guarantees a single instance even when
     * first called from several threads.
     */
    private static volatile ImageReportManager instance;
    /**
     * Holds the reflectively created delegate; stays null until creation succeeds.
     */
    private ImageReportDelegate implementation;

    private ImageReportManager() {
    }

    static synchronized ImageReportManager getInstance() {
        if (instance == null) {
            instance = new ImageReportManager();
        }
        return instance;
    }

    /**
     * Never returns null: a cached delegate wins, then a freshly created one, then a
     * NoopImageReport.
     */
    private static ImageReportDelegate getImplementation() {
        ImageReportDelegate implementation = getInstance().implementation;
        if (implementation == null) {
            implementation = createImplementation();
            getInstance().implementation = implementation;
        }
        // Reached when no monitor class is registered or its construction threw.
        if (implementation == null) {
            implementation = new NoopImageReport();
        }
        return implementation;
    }

    private static ImageReportDelegate createImplementation() {
        Class implCls = ImplRegistry.monitorClass;
        if (implCls != null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; any exception is
                // logged and leaves the field null.
                getInstance().implementation =
                        (ImageReportDelegate) (implCls.newInstance());
            } catch (Exception e) {
                Logger2.e("Image.ReportId", "implCls: %s, newInstance occur e: %s", implCls.toString(), e.toString());
            }
            // Returns the field, so a failed construction yields null to getImplementation.
            return getInstance().implementation;
        }
        return null;
    }

    /**
     * The id getters fetch getReportIds() from the delegate on every call, so a delegate that
     * installs later is picked up.
     */
    public static int getPrimaryReportId() {
        return getImplementation().getReportIds().getPrimary();
    }

    public static int getSecondaryReportId() {
        return getImplementation().getReportIds().getSecondary();
    }

    public static int getTertiaryReportId() {
        return getImplementation().getReportIds().getTertiary();
    }

    public static int getQuaternaryReportId() {
        return getImplementation().getReportIds().getQuaternary();
    }

    public static int getQuinaryReportId() {
        return getImplementation().getReportIds().getQuinary();
    }

    public static int getSenaryReportId() {
        return getImplementation().getReportIds().getSenary();
    }

    public static int getCmtSamplingRate() {
        return getImplementation().getCmtSamplingRate();
    }

    public static int getLargeImageSamplingRate() {
        return getImplementation().getLargeImageSamplingRate();
    }
}
