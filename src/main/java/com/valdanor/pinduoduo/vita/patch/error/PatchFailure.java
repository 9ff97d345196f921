/*
 * Checked exception holding a failed patch's retry and fatal flags, stage number, detail message
 * and elapsed milliseconds.
 */
package com.valdanor.pinduoduo.vita.patch.error;

public class PatchFailure extends Exception {

    public boolean retryable;
    public boolean fatal;
    public int stage;
    public String detail;
    public long costMillis;

    public void setDetail(String detail, long costMillis) {
        this.detail = detail;
        this.costMillis = costMillis;
    }

}
