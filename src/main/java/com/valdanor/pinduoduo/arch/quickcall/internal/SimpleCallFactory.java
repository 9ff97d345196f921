/*
 * Shares one OkHttpClient, built on first use, whose calls pass through the normalize, retry and
 * gzip interceptors in that order.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal;

import com.valdanor.pinduoduo.arch.quickcall.hera.interceptors.GzipInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.hera.interceptors.NormalizeInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.hera.interceptors.RetryInterceptor;
import com.valdanor.pinduoduo.net_base.hera.model.Options;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SimpleCallFactory {

	private static final String TAG = "SimpleCallFactory";
	private static volatile SimpleCallFactory instance = null;
	OkHttpClient client;

	private SimpleCallFactory() {
		// OkHttp runs application interceptors in the order they were added, so
		// NormalizeInterceptor sees each request first and GzipInterceptor sees it last.
		client = new OkHttpClient.Builder()
				.addInterceptor(new NormalizeInterceptor())
				.addInterceptor(new RetryInterceptor())
				.addInterceptor(new GzipInterceptor())
				.build();
	}

	public static SimpleCallFactory getsInstance() {
		if (instance == null) {
			synchronized (SimpleCallFactory.class) {
				if (instance == null) {
					instance = new SimpleCallFactory();
				}
			}
		}
		return instance;
	}

	/**
	 * options is ignored, and every call uses the same shared client.
	 */
	public Call newCall(Request request, Options options) {
		return client.newCall(request);
	}
}
