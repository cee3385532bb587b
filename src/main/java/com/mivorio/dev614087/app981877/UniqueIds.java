/*
 * Counts up from zero atomically, so the first call gives 1 and concurrent callers get different
 * values.
 */
package com.mivorio.dev614087.app981877;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ throughout the process, so each PendingIntent built with
 * one stays distinct.
 */
public final class UniqueIds {
	private static final AtomicInteger last = new AtomicInteger();

	private UniqueIds() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
