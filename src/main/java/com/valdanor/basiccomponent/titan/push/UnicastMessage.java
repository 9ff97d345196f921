package com.valdanor.basiccomponent.titan.push;

/**
 * A unicast action message.
 */
public class UnicastMessage {
    public int subType;
    public String msgBody;

    @Override
    public String toString() {
        return "UnicastMessage{subType=" + subType + ", msgBody='" + msgBody + "'}";
    }
}
