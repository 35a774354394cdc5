/*
 * Uses an AtomicInteger counter shared by the whole process. The first call returns 1, concurrent
 * calls never get the same value, and the count starts again when the process restarts.
 */
package com.zenrivel.songslknew;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents and notification ids, a new one each call.
 */
public final class RequestCodes {
	private static final AtomicInteger LAST = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return LAST.incrementAndGet();
	}
}
