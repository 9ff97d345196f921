package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * One message of a multicast group; native sends the payload as Base64, decoded before dispatch.
 */
public class TitanMulticastMsgItem {
    private String payload;

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "TitanMulticastMsgItem{payload='" + payload + "'}";
    }
}
