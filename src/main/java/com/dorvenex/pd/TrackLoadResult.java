/*
 * Final fields set once by TrackLoader. It sets failed only when reading tags threw, and then
 * keeps the path but leaves metadata null.
 */
package com.dorvenex.pd;

/**
 * What TrackLoader found for one item: failed when the file could not be read, file null when the
 * track is not downloaded, metadata null when the file has no tags.
 */
final class TrackLoadResult {
    final boolean failed;
    final String file;
    final TrackMetadata metadata;

    TrackLoadResult(boolean failed, String file, TrackMetadata metadata) {
        this.failed = failed;
        this.file = file;
        this.metadata = metadata;
    }
}
