package com.dev.app.malham.barrakat;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique while the app runs, e.g. PendingIntent request codes. */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
