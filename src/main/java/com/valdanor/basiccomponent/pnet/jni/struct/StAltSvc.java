package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * One Alt-Svc entry a server advertised: the protocol (ALPN id) served at host:port.
 */
public class StAltSvc {
    public String alpn;
    public String host;
    public int port;

    /**
     * The entry in Alt-Svc header form, for example h3="alt.example:443".
     */
    @Override
    public String toString() {
        return alpn + "=\"" + (host != null ? host : "") + ":" + port + "\"";
    }
}
