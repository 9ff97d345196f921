package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

/**
 * One tracking event that an experiment's tag is attached to; a null field matches any value.
 */
public class ABExpTrackModel {
    @SerializedName("page_sn")
    private String pageSn;
    @SerializedName("page_el_sn")
    private String pageElSn;
    @SerializedName("op")
    private String op;
    @SerializedName("sub_op")
    private String subOp;

    public String getPageSn() {
        return pageSn;
    }

    public void setPageSn(String pageSn) {
        this.pageSn = pageSn;
    }

    public String getPageElSn() {
        return pageElSn;
    }

    public void setPageElSn(String pageElSn) {
        this.pageElSn = pageElSn;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getSubOp() {
        return subOp;
    }

    public void setSubOp(String subOp) {
        this.subOp = subOp;
    }
}
