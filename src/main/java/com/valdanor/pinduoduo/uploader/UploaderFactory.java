package com.valdanor.pinduoduo.uploader;

import com.valdanor.pinduoduo.uploader.call.UploadCall;
import com.valdanor.pinduoduo.uploader.call.model.Multipart;
import com.valdanor.pinduoduo.uploader.call.model.UploadResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * Makes upload calls on one shared OkHttp client, each with its own DNS and, where given, the
 * addresses its host is pre-resolved to.
 */
public class UploaderFactory {
    private static final UploaderFactory INSTANCE = new UploaderFactory();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public static UploaderFactory getUploader() {
        return INSTANCE;
    }

    public UploadCall<UploadResponse> newCall(Multipart multipart, Dns dns, Map<String, String> tags) {
        return newCall(multipart, null, dns, tags);
    }

    public UploadCall<UploadResponse> newCall(Multipart multipart, HostnameVerifier verifier, Dns dns,
            Map<String, String> tags) {
        OkHttpClient.Builder builder = client.newBuilder()
                .dns(new PreResolvedDns(multipart.getPreResolveIps(), dns == null ? Dns.SYSTEM : dns));
        if (verifier != null) {
            builder.hostnameVerifier(verifier);
        }
        return new UploadCall<>(builder.build(), multipart, tags);
    }

    private static final class PreResolvedDns implements Dns {
        private final Map<String, List<String>> ips;
        private final Dns fallback;

        PreResolvedDns(Map<String, List<String>> ips, Dns fallback) {
            this.ips = ips;
            this.fallback = fallback;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            List<String> mapped = ips == null ? null : ips.get(hostname);
            if (mapped == null || mapped.isEmpty()) {
                return fallback.lookup(hostname);
            }
            List<InetAddress> addresses = new ArrayList<>();
            for (String ip : mapped) {
                addresses.add(InetAddress.getByName(ip));
            }
            return addresses;
        }
    }
}
