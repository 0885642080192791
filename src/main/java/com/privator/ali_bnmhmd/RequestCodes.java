package com.privator.ali_bnmhmd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two of them never replace each other.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	/** Returns a code not returned before in this process. */
	public static int nextRequestCode() {
		return lastCode.incrementAndGet();
	}
}
