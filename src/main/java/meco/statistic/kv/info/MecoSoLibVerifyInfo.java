/*
 * Tag record that carries a library name and a result string under group 10144. Both are Strings
 * under the class-level TAGS default, so they reach the tag map keyed libName and result.
 */
package meco.statistic.kv.info;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

@ReportType(ReportEnum.TAGS)
public class MecoSoLibVerifyInfo extends KVInfo {

    private String libName;
    private String result;

    public MecoSoLibVerifyInfo() {
        // 10144 is also the group of MecoSoLibVerifyTimecostInfo, which sends its value as a long
        // field in its own reportKV call.
        super(10144);
    }

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public static final class MecoSoLibVerifyInfoBuilder {
        private final MecoSoLibVerifyInfo mecoSoLibVerifyInfo;

        private MecoSoLibVerifyInfoBuilder() {
            mecoSoLibVerifyInfo = new MecoSoLibVerifyInfo();
        }

        public static MecoSoLibVerifyInfoBuilder aMecoSoLibVerifyInfo() {
            return new MecoSoLibVerifyInfoBuilder();
        }

        public MecoSoLibVerifyInfoBuilder withLibName(String libName) {
            mecoSoLibVerifyInfo.setLibName(libName);
            return this;
        }

        public MecoSoLibVerifyInfoBuilder withResult(String result) {
            mecoSoLibVerifyInfo.setResult(result);
            return this;
        }

        /**
         * Returns the same instance on each call; fields never set are reported as null tag
         * values.
         */
        public MecoSoLibVerifyInfo build() {
            return mecoSoLibVerifyInfo;
        }
    }
}
