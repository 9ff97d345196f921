/*
 * Single long value, sent in the long map under group 10141 and keyed webviewInitTimecost, with
 * the tag and string maps left empty.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoWebViewInitTimecostInfo extends KVInfo {
    private long webviewInitTimecost;

    public MecoWebViewInitTimecostInfo() {
        // Shares 10141 with MecoWebViewInitInfo, whose tags are sent in a separate reportKV call.
        super(10141);
    }

    public long getWebviewInitTimecost() {
        return webviewInitTimecost;
    }

    public void setWebviewInitTimecost(long webviewInitTimecost) {
        this.webviewInitTimecost = webviewInitTimecost;
    }

    public static final class MecoWebViewInitTimecostInfoBuilder {
        private final MecoWebViewInitTimecostInfo mecoWebViewInitTimecostInfo;

        private MecoWebViewInitTimecostInfoBuilder() {
            mecoWebViewInitTimecostInfo = new MecoWebViewInitTimecostInfo();
        }

        public static MecoWebViewInitTimecostInfoBuilder aMecoWebViewInitTimecostInfo() {
            return new MecoWebViewInitTimecostInfoBuilder();
        }

        /**
         * Writes webviewInitTimecost; if this is never called, the value reports as 0.
         */
        public MecoWebViewInitTimecostInfoBuilder withTimecost(long timecost) {
            mecoWebViewInitTimecostInfo.setWebviewInitTimecost(timecost);
            return this;
        }

        public MecoWebViewInitTimecostInfo build() {
            return mecoWebViewInitTimecostInfo;
        }
    }
}
