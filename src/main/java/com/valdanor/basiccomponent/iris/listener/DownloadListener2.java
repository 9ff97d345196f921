package com.valdanor.basiccomponent.iris.listener;

import am_okdownload.c;
import am_okdownload.core.a.b_2;

import java.util.List;
import java.util.Map;

/**
 * A download listener that ignores every callback it does not override.
 */
public abstract class DownloadListener2 implements am_okdownload.a {
    @Override
    public void a(c task) {
    }

    @Override
    public void a(c task, Map<String, List<String>> requestHeaders) {
    }

    @Override
    public void a(c task, int responseCode, String fileName, Map<String, List<String>> responseHeaders) {
    }

    @Override
    public void a(c task, b_2 info, am_okdownload.core.b.b_2 cause) {
    }

    @Override
    public void a(c task, b_2 info) {
    }

    @Override
    public void a(c task, int blockIndex, Map<String, List<String>> requestHeaders) {
    }

    @Override
    public void a(c task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {
    }

    @Override
    public void a(c task, int blockIndex, long contentLength) {
    }

    @Override
    public void b(c task, int blockIndex, long increaseBytes) {
    }

    @Override
    public void c(c task, int blockIndex, long contentLength) {
    }

    @Override
    public void a(c task, am_okdownload.core.b.a_2 cause, Exception realCause) {
    }
}
