package com.mivorio.dev614087.app981877;

/**
 * The cache service as the screens hold it while bound.
 */
public interface AudioCacheApi {
}
