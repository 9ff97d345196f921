/*
 * Holds a plain rule and a regular-expression rule. The getters turn null into "", but isValid
 * checks the raw fields and needs both rules to be non-empty.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

public class BuildInSoRuleInfo {
    private String simpleRule; // 普通规则
    private String regExp; // 正则规则


    public void setSimpleRule(String simpleRule) {
        this.simpleRule = simpleRule;
    }

    public void setRegExp(String regExp) {
        this.regExp = regExp;
    }


    public String getSimpleRule() {
        return simpleRule == null ? "" : simpleRule;
    }


    public String getRegExp() {
        return regExp == null ? "" : regExp;
    }

    /**
     * Reads the fields directly, so an unset rule counts as invalid even though its getter returns
     * "".
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(simpleRule) && !TextUtils.isEmpty(regExp);
    }

    @Override
    public String toString() {
        return "BuildInSoRuleInfo{" +
                "simpleRule='" + simpleRule + '\'' +
                ", regExp='" + regExp + '\'' +
                '}';
    }
}
