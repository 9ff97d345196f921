package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of "route_strategy" or "free_flow_strategy": the host input is replaced by output.
 * Route entries also carry the AB key that turns them on, the rule (1: the host contains input,
 * otherwise it must equal it) and the scheme (1: http, 2: https, otherwise kept).
 */
public class RouteRule {
    @SerializedName("input")
    private String input;

    @SerializedName("output")
    private String output;

    @SerializedName("scheme")
    private int scheme;

    @SerializedName("rule")
    private int rule;

    @SerializedName("abKey")
    private String abKey;

    public String getInput() {
        return input;
    }

    public String getOutput() {
        return output;
    }

    public int getScheme() {
        return scheme;
    }

    public int getRule() {
        return rule;
    }

    public String getAbKey() {
        return abKey;
    }

    public boolean matches(String host) {
        if (host == null || input == null) {
            return false;
        }
        return rule == 1 ? host.contains(input) : host.equals(input);
    }
}
