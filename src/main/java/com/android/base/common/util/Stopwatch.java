/*
 * Measures elapsed milliseconds on SystemClock.elapsedRealtime, a monotonic clock that keeps
 * counting through deep sleep and ignores wall-clock changes.
 */
package com.android.base.common.util;

import android.os.SystemClock;

/**
 * 计时器
 */
public class Stopwatch {

	/**
	 * 计时开始
	 */
	private long startTime;


	private Stopwatch() {

		startTime = SystemClock.elapsedRealtime();
	}

	/**
	 * 开始计时
	 *
	 * @return 计时器对象
	 */
	public static Stopwatch start() {

		Stopwatch stopwatch = new Stopwatch();
		stopwatch.startTime = SystemClock.elapsedRealtime();

		return stopwatch;
	}

	/**
	 * 时间间隔
	 *
	 * @return 毫秒
	 */
	public long elapsedMillis() {

		long endTime = SystemClock.elapsedRealtime();

		// Because the clock is monotonic, the result cannot be negative.
		return endTime - startTime;
	}
}
