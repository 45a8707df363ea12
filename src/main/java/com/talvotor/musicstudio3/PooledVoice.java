package com.talvotor.musicstudio3;

/**
 * An entry of a track's voice pool.
 */
public final class PooledVoice {
}
