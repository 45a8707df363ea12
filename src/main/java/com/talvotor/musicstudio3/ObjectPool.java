package com.talvotor.musicstudio3;

import java.util.ArrayDeque;

/**
 * A pool of PooledParams holders; release returns a holder to the pool it came from.
 */
public final class ObjectPool {
	private final ArrayDeque<PooledParams> free = new ArrayDeque<PooledParams>();

	public synchronized PooledParams acquire() {
		PooledParams pooled = free.poll();
		if (pooled == null) {
			pooled = new PooledParams();
			pooled.pool = this;
		}
		return pooled;
	}

	public static void release(PooledParams pooled) {
		if (pooled == null) return;
		synchronized (pooled.pool) {
			pooled.pool.free.push(pooled);
		}
	}
}
