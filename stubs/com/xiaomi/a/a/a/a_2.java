// Stand-in for the phone maker's push SDK logger interface (obfuscated name), which no registry
// serves: a(content, throwable) logs an error, a(content) a message.
package com.xiaomi.a.a.a;

public interface a_2 {
    void a(String content, Throwable throwable);

    void a(String content);
}
