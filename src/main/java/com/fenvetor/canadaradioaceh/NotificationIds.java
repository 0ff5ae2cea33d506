/*
 * Keeps one process-wide atomic counter, so calls from any thread get distinct, increasing
 * integers starting at 1.
 */
package com.fenvetor.canadaradioaceh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that every PendingIntent made with one is distinct from the others.
 */
public class NotificationIds {
	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * A fresh, positive request code on each call.
	 */
	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
