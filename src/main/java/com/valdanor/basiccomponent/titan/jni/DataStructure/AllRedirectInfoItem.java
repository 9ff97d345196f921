package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * One entry of the JSON list native returns for GetAllBizRedirectInfo.
 */
public class AllRedirectInfoItem {
    public String host;
    public String redirect;

    @Override
    public String toString() {
        return "AllRedirectInfoItem{host='" + host + "', redirect='" + redirect + "'}";
    }
}
