package com.dordenor.umbulngentiaw;

/**
 * A client of the audio cache service. Audio198339 only keeps a reference of this type and
 * drops it when the cache service disconnects.
 */
public interface CacheClient
    {
    }
