package com.mivorio.dev614087.app981877;

/**
 * The type of the field in which a screen keeps its cache service slot.
 */
public interface CacheCallback {
}
