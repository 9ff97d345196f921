/*
 * Single long value, sent in the long map under group 10144 and keyed soLibVerifyTimecost.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoSoLibVerifyTimecostInfo extends KVInfo {

    private long soLibVerifyTimecost;

    public MecoSoLibVerifyTimecostInfo() {
        // Same group as MecoSoLibVerifyInfo. That record fills the tag map and this one the long
        // map, each in its own reportKV call.
        super(10144);
    }

    public long getSoLibVerifyTimecost() {
        return soLibVerifyTimecost;
    }

    public void setSoLibVerifyTimecost(long soLibVerifyTimecost) {
        this.soLibVerifyTimecost = soLibVerifyTimecost;
    }

    public static final class MecoSoLibVerifyTimecostInfoBuilder {
        private final MecoSoLibVerifyTimecostInfo mecoSoLibVerifyTimecostInfo;

        private MecoSoLibVerifyTimecostInfoBuilder() {
            mecoSoLibVerifyTimecostInfo = new MecoSoLibVerifyTimecostInfo();
        }

        public static MecoSoLibVerifyTimecostInfoBuilder aMecoSoLibVerifyTimecostInfo() {
            return new MecoSoLibVerifyTimecostInfoBuilder();
        }

        /**
         * Sets soLibVerifyTimecost, which is the key that gets reported; if never called, 0 is
         * sent.
         */
        public MecoSoLibVerifyTimecostInfoBuilder withTimecost(long timecost) {
            mecoSoLibVerifyTimecostInfo.setSoLibVerifyTimecost(timecost);
            return this;
        }

        public MecoSoLibVerifyTimecostInfo build() {
            return mecoSoLibVerifyTimecostInfo;
        }
    }
}
