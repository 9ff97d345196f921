/*
 * A mutable record of one load attempt, read by reportSoLoad to build its event. getSoName and
 * getRule turn null into "", while the error strings stay nullable and are reported only when
 * non-empty. The int fields scene, hasNativeMd5 and retryResult are turned into strings for the
 * report.
 */
package com.valdanor.pinduoduo.so_loader.so;

public class SoLoadInfo {

    private String soName;
    // 结果类型
    private int resultType;

    private boolean mainThread;

    private String rule;
    private int scene;
    private int hasNativeMd5;
    private int retryResult;

    /**
     * Reported under spend_time as a long value.
     */
    private long spendTime;
    /**
     * Nullable; reportSoLoad adds load_err only when this is non-empty.
     */
    private String loadErr;
    private String fixMsg;
    private String retryErr;

    public String getSoName() {
        return soName == null ? "" : soName;
    }

    public void setSoName(String soName) {
        this.soName = soName;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public boolean isMainThread() {
        return mainThread;
    }

    public void setMainThread(boolean mainThread) {
        this.mainThread = mainThread;
    }

    public String getRule() {
        return rule == null ? "" : rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public int getHasNativeMd5() {
        return hasNativeMd5;
    }

    public void setHasNativeMd5(int hasNativeMd5) {
        this.hasNativeMd5 = hasNativeMd5;
    }

    public int getRetryResult() {
        return retryResult;
    }

    public void setRetryResult(int retryResult) {
        this.retryResult = retryResult;
    }

    public long getSpendTime() {
        return spendTime;
    }

    public void setSpendTime(long spendTime) {
        this.spendTime = spendTime;
    }

    public String getLoadErr() {
        return loadErr;
    }

    public void setLoadErr(String loadErr) {
        this.loadErr = loadErr;
    }

    public String getFixMsg() {
        return fixMsg;
    }

    public void setFixMsg(String fixMsg) {
        this.fixMsg = fixMsg;
    }


    public void setRetryErr(String retryErr) {
        this.retryErr = retryErr;
    }


    /**
     * Returns the value stored by setRetryErrMsg, so that setter supplies the retry_err text in
     * reportSoLoad.
     */
    public String getRetryErr() {
        return retryErrMsg;
    }

    private String retryErrMsg;

    public void setRetryErrMsg(String retryErr) {
        this.retryErrMsg = retryErr;
    }

}
