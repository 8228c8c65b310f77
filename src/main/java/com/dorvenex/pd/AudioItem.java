/*
 * Plain holder with public mutable fields; the constructor takes the file first and the title
 * second, in a different order from the fields.
 */
package com.dorvenex.pd;

/**
 * One track of a playlist. The file is the track's URL and also its key in the audio cache.
 */
public class AudioItem {
    public String title;
    public String file;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
