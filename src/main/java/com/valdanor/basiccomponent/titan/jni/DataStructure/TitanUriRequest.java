package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An API request as native sends it over the long link.
 */
public class TitanUriRequest {
    public long taskId;
    public String method;
    public String fullUrl;
    public String host;
    public HashMap<String, ArrayList<String>> headers;
    public byte[] body;
    public int retryCount;
    public boolean needAuth;
    public boolean waitLongLink;
    public boolean canFastRetry;
    public String sourceProcess;
    public String shardKey;
    public String shardValue;
    public String shardBizUnit;
    public List<String> preLoadBizList;
    public long startTs;

    @Override
    public String toString() {
        return "TitanUriRequest{taskId=" + taskId + ", method='" + method + "', fullUrl='" + fullUrl + "', host='" + host + "'}";
    }
}
