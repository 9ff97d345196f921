package com.valdanor.basiccomponent.titan;

/**
 * Timings of one long-link connect as native reported them.
 */
public class ConnectDetailModel {
    public String errorCode;
    public String startGround;
    public String endGround;
    public long tvDnsCost;
    public long tvTcpCost;
    public long tvSessionCost;

    @Override
    public String toString() {
        return "ConnectDetailModel{errorCode='" + errorCode + "', startGround='" + startGround + "', endGround='" + endGround
                + "', tvDnsCost=" + tvDnsCost + ", tvTcpCost=" + tvTcpCost + ", tvSessionCost=" + tvSessionCost + '}';
    }
}
