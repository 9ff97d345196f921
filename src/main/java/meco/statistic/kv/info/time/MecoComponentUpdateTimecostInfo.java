/*
 * Long-valued record under group 10142 with four values: lock, io, verify and rename. The
 * class-level FIELDS default sends each of them into the long map, keyed by its field name. The
 * nested builder sets each value and returns the single instance for KVInfo.report or asyncReport.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoComponentUpdateTimecostInfo extends KVInfo {

    /**
     * All four fields are primitive long, the only numeric type KVInfo collects. A field left
     * unset is reported as 0 rather than omitted.
     */
    private long lock;
    private long io;
    private long verify;
    private long rename;

    public MecoComponentUpdateTimecostInfo() {
        super(10142);
    }

    public long getLock() {
        return lock;
    }

    public void setLock(long lock) {
        this.lock = lock;
    }

    public long getIo() {
        return io;
    }

    public void setIo(long io) {
        this.io = io;
    }

    public long getVerify() {
        return verify;
    }

    public void setVerify(long verify) {
        this.verify = verify;
    }

    public long getRename() {
        return rename;
    }

    public void setRename(long rename) {
        this.rename = rename;
    }

    /**
     * build() hands back the same object each time, so with calls made after build keep changing
     * the record already returned.
     */
    public final static class MecoComponentUpdateTimecostInfoBuilder {
        private final MecoComponentUpdateTimecostInfo mecoComponentUpdateTimecostInfo;

        private MecoComponentUpdateTimecostInfoBuilder() {
            mecoComponentUpdateTimecostInfo = new MecoComponentUpdateTimecostInfo();
        }

        public static MecoComponentUpdateTimecostInfoBuilder aMecoComponentUpdateTimecostInfo() {
            return new MecoComponentUpdateTimecostInfoBuilder();
        }

        public MecoComponentUpdateTimecostInfoBuilder withLock(long lock) {
            mecoComponentUpdateTimecostInfo.setLock(lock);
            return this;
        }

        public MecoComponentUpdateTimecostInfoBuilder withIo(long io) {
            mecoComponentUpdateTimecostInfo.setIo(io);
            return this;
        }

        public MecoComponentUpdateTimecostInfoBuilder withVerify(long verify) {
            mecoComponentUpdateTimecostInfo.setVerify(verify);
            return this;
        }

        public MecoComponentUpdateTimecostInfoBuilder withRename(long rename) {
            mecoComponentUpdateTimecostInfo.setRename(rename);
            return this;
        }

        public MecoComponentUpdateTimecostInfo build() {
            return mecoComponentUpdateTimecostInfo;
        }
    }
}
