/*
 * Process-wide static fields that any code setting or reading the current video shares; nothing
 * here resets them between videos.
 */
package com.dralatix.multivideopopupplayer;

/** The video being played: its list index, content URI, title and duration. */
public class RSHSFTCHTRSTHC_Static {
    public static int tempIndex;
    public static String uri;
    public static String title;
    public static int duration;
}
