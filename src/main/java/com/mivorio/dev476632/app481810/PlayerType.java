/*
 * Declaration order fixes values() and ordinal(): STREAM comes first, DOWNLOAD second.
 */
package com.mivorio.dev476632.app481810;

/**
 * How episodes are played: streamed from their URL, or downloaded into the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
