/*
 * Tag record under group 10141 that sends webviewType and coldStart as string tags through
 * KVInfo's reflective scan.
 */
package meco.statistic.kv.info;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

@ReportType(ReportEnum.TAGS)
public class MecoWebViewInitInfo extends KVInfo {
    private String webviewType;
    /**
     * Must stay a String. The TAGS bucket casts each value to String, so a boolean field here
     * would throw in that cast and stop the scan.
     */
    private String coldStart;

    public MecoWebViewInitInfo() {
        // Shares 10141 with MecoWebViewInitTimecostInfo, which reports a long field under the same
        // group in a separate call.
        super(10141);
    }

    public String getWebviewType() {
        return webviewType;
    }

    public void setWebviewType(String webviewType) {
        this.webviewType = webviewType;
    }

    public String getColdStart() {
        return coldStart;
    }

    public void setColdStart(String coldStart) {
        this.coldStart = coldStart;
    }

    public static final class MecoWebViewInitInfoBuilder {
        private final MecoWebViewInitInfo mecoWebViewInitInfo;

        private MecoWebViewInitInfoBuilder() {
            mecoWebViewInitInfo = new MecoWebViewInitInfo();
        }

        public static MecoWebViewInitInfoBuilder aMecoWebViewInitInfo() {
            return new MecoWebViewInitInfoBuilder();
        }

        public MecoWebViewInitInfoBuilder withWebviewType(String webviewType) {
            mecoWebViewInitInfo.setWebviewType(webviewType);
            return this;
        }

        public MecoWebViewInitInfoBuilder withColdStart(String coldStart) {
            mecoWebViewInitInfo.setColdStart(coldStart);
            return this;
        }

        public MecoWebViewInitInfo build() {
            return mecoWebViewInitInfo;
        }
    }
}
