/*
 * Single long value, reported under group 10140 in the long map and keyed initTimecost through the
 * class-level FIELDS default.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoInitTimecostInfo extends KVInfo {
    private long initTimecost;

    public MecoInitTimecostInfo() {
        super(10140);
    }

    public long getInitTimecost() {
        return initTimecost;
    }

    public void setInitTimecost(long initTimecost) {
        this.initTimecost = initTimecost;
    }

    public static final class MecoInitTimecostInfoBuilder {
        private final MecoInitTimecostInfo mecoInitTimecostInfo;

        private MecoInitTimecostInfoBuilder() {
            mecoInitTimecostInfo = new MecoInitTimecostInfo();
        }

        public static MecoInitTimecostInfoBuilder aMecoInitTimecostInfo() {
            return new MecoInitTimecostInfoBuilder();
        }

        /**
         * Named withTimecost, yet it writes initTimecost. The reported key follows the field name,
         * not this method's name.
         */
        public MecoInitTimecostInfoBuilder withTimecost(long timecost) {
            mecoInitTimecostInfo.setInitTimecost(timecost);
            return this;
        }

        public MecoInitTimecostInfo build() {
            return mecoInitTimecostInfo;
        }
    }
}
