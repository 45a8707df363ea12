package com.talvotor.musicstudio3;

/**
 * A reusable holder handed out by an ObjectPool; params is whatever the user keeps in it.
 */
public final class PooledParams {
	public Object params;
	ObjectPool pool;
}
