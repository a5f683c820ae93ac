/*
 * Bit masks that set how a popup window behaves. They are combined with | into the int that
 * getFlags(id) returns and are tested with RSHSFTCHTRSTHC_Utils.isSet. Each mask has its own bit,
 * so any mix of them can be set at once without one hiding another.
 */
package com.dralatix.multivideopopupplayer;

/**
 * Window flags returned by RSHSFTCHTRSTHC_MultitaskPopup.getFlags(id). Each is its own bit.
 */
public final class RSHSFTCHTRSTHC_Flags {
    /** The window gets the title bar and the resize handle. */
    public static final int FLAG_DECORATION_SYSTEM = 1;
    /** A drag on the body moves the window, as a drag on the title bar does. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
    /** The window stays within the screen (no FLAG_LAYOUT_NO_LIMITS). */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 2;
    /** A touch down on the window brings it in front of the others. */
    public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 3;
    /** The window never takes focus. */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 4;

    /**
     * A private constructor means the class only holds constants and is never instantiated.
     */
    private RSHSFTCHTRSTHC_Flags() {
    }
}
