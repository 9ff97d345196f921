package com.valdanor.pinduoduo.glide.monitor;

/**
 * Supplies the report ids glide reports under (see ImageReportManager). Set through
 * ImplRegistry.monitorClass; implementations need a public no-arg constructor. ReportUtil drops
 * reports whose id is not positive.
 */
public interface ImageReportDelegate {

    ReportIds getReportIds();

    /**
     * Sampling rates handed to EventTracker.isHitSampling for load reports and large-image reports.
     */
    int getCmtSamplingRate();

    int getLargeImageSamplingRate();

    class ReportIds {
        private final int primary;
        private final int secondary;
        private final int tertiary;
        private final int quaternary;
        private final int quinary;
        private final int senary;

        public ReportIds(int primary, int secondary, int tertiary, int quaternary, int quinary, int senary) {
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
            this.quaternary = quaternary;
            this.quinary = quinary;
            this.senary = senary;
        }

        public int getPrimary() {
            return primary;
        }

        public int getSecondary() {
            return secondary;
        }

        public int getTertiary() {
            return tertiary;
        }

        public int getQuaternary() {
            return quaternary;
        }

        public int getQuinary() {
            return quinary;
        }

        public int getSenary() {
            return senary;
        }
    }
}
