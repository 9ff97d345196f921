// Stand-in for the phone maker's push SDK message, which no registry serves. It travels in intent
// extras ("key_message"), so it is Serializable.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}
