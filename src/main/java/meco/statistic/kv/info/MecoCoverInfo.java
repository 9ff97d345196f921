/*
 * Tag record that reports a type string and a channel string under group 10934, built through the
 * nested builder and sent by KVInfo's reflective report.
 */
package meco.statistic.kv.info;

import meco.logger.MLog;
import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

@ReportType(ReportEnum.TAGS)
public class MecoCoverInfo extends KVInfo {

    /**
     * Static fields are also returned by getDeclaredFields. Without NONE, the class-level TAGS
     * default would send this log tag as a reported tag.
     */
    @ReportType(ReportEnum.NONE)
    private static final String TAG = "MecoCoverInfo";

    private String type;
    private String channel;

    public MecoCoverInfo() {
        super(10934);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public static final class MecoCoverInfoBuilder {
        private final MecoCoverInfo mecoCoverInfo;

        private MecoCoverInfoBuilder() {
            mecoCoverInfo = new MecoCoverInfo();
        }

        public static MecoCoverInfoBuilder aMecoCoverInfo() {
            return new MecoCoverInfoBuilder();
        }

        public MecoCoverInfoBuilder withType(String type) {
            mecoCoverInfo.setType(type);
            // Logs the type at verbose level as it is set; withChannel logs nothing.
            MLog.v(TAG, "meco download : %s", type);
            return this;
        }

        public MecoCoverInfoBuilder withChannel(String channel) {
            mecoCoverInfo.setChannel(channel);
            return this;
        }

        /**
         * Returns the builder's single instance, not a copy.
         */
        public MecoCoverInfo build() {
            return mecoCoverInfo;
        }
    }
}
