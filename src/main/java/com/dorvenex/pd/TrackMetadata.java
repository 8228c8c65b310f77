/*
 * Holds the artist, album, year and genre tags of one track, fixed at construction and read
 * straight from package-level final fields.
 */
package com.dorvenex.pd;

/**
 * The tags read from a downloaded track.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackMetadata(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
