/*
 * A single bit test used on window flags.
 */
package com.dralatix.multivideopopupplayer;

public final class RSHSFTCHTRSTHC_Utils {
    private RSHSFTCHTRSTHC_Utils() {
    }

    /** True when every bit of flag is set in flags. */
    public static boolean isSet(int flags, int flag) {
        // Requiring equality, not just a non-zero result, means a multi-bit mask counts only when
        // all its bits are set: isSet(3, 1) is true, isSet(1, 3) is false.
        return (flags & flag) == flag;
    }
}
