package com.dordenor.umbulngentiaw;

/**
 * How a podcast track plays by default: streamed, or downloaded to the cache and played from there.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
