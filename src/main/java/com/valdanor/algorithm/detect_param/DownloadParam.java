/*
 * Holds the settings the download classes read: the algorithm type passed back to listeners, the
 * scenario id used by image download, a params string, the extend-model switch read by face
 * download, and the biz type. Values come in only through a Builder, whose defaults match these
 * field initialisers.
 */
package com.valdanor.algorithm.detect_param;

public class DownloadParam {

    public static final class Builder {
        private int     algoType;
        private int     scenarioId;
        private String  params        = "{}";
        private boolean extendModel   = false;
        private String  biztype       = "";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field is a primitive or a String, so later changes to the Builder don't reach this
     * object.
     */
    public DownloadParam(Builder builder) {
        mAlgoType = builder.algoType;
        mScenarioID = builder.scenarioId;
        mParams = builder.params;
        mExtendModel = builder.extendModel;
        biztype = builder.biztype;
    }

    private int mAlgoType;
    private int mScenarioID;
    private String mParams = "{}";
    private boolean mExtendModel = false;
    private String biztype = "";

    public int getAlgoType() {
        return mAlgoType;
    }

    public int getScenarioID() {
        return mScenarioID;
    }

    public String getParams() {
        return mParams;
    }

    public boolean getIsExtendModel() {return mExtendModel;}

    public String getBiztype() {return biztype;}
}
