package com.cydevia.laguarmada;

/**
 * How remote tracks are played: streamed from the network, or downloaded to the cache first.
 */
public enum StreamingMode {
    STREAM,
    DOWNLOAD
}
