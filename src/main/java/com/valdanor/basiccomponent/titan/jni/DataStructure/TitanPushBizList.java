package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.List;

/**
 * The push messages of one biz type in a batch native delivers.
 */
public class TitanPushBizList {
    private List<TitanPushBizInfo> pushBizInfosList;

    public TitanPushBizList(List<TitanPushBizInfo> pushBizInfosList) {
        this.pushBizInfosList = pushBizInfosList;
    }

    public List<TitanPushBizInfo> getPushBizInfosList() {
        return pushBizInfosList;
    }
}
