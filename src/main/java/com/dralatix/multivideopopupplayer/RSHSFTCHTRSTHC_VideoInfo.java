/*
 * An immutable value for one video: id, title and duration are set once in the constructor and
 * read through getters.
 */
package com.dralatix.multivideopopupplayer;

/** One row of the media library's video table. */
public class RSHSFTCHTRSTHC_VideoInfo {
    private final int id;
    private final String title;
    private final int duration;

    public RSHSFTCHTRSTHC_VideoInfo(int id, String title, int duration) {
        this.id = id;
        this.title = title;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }
}
