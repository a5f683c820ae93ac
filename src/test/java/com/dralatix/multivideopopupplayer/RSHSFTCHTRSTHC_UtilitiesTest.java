/*
 * Checks how milliSecondsToTimer formats times and how a play position converts to a 0–100 seek
 * percent and back, at the hour boundary, near Integer.MAX_VALUE and with durations that are not
 * positive.
 */
package com.dralatix.multivideopopupplayer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The time labels and the seek bar's percent, at their edges. */
public class RSHSFTCHTRSTHC_UtilitiesTest {
    private final RSHSFTCHTRSTHC_Utilities utils = new RSHSFTCHTRSTHC_Utilities();

    @Test
    public void timerShowsMinutesAndSecondsAndHoursFromOneHourOn() {
        assertEquals("0:00", utils.milliSecondsToTimer(0));
        assertEquals("0:59", utils.milliSecondsToTimer(59999));
        assertEquals("1:05", utils.milliSecondsToTimer(65000));
        assertEquals("59:59", utils.milliSecondsToTimer(3599999));
        assertEquals("1:00:00", utils.milliSecondsToTimer(3600000));
        // 36123000 ms is 36123 s, which is 10 h, 2 min and 3 s, so the hours stay unpadded while
        // minutes and seconds keep two digits.
        assertEquals("10:02:03", utils.milliSecondsToTimer(36123000));
    }

    @Test
    public void percentAndPositionConvertBothWays() {
        assertEquals(0, utils.getProgressPercentage(0, 120000));
        assertEquals(25, utils.getProgressPercentage(30000, 120000));
        assertEquals(100, utils.getProgressPercentage(120000, 120000));
        assertEquals(30000, utils.progressToTimer(25, 120000));
        assertEquals(120000, utils.progressToTimer(100, 120000));
        // Long videos must not overflow on the way.
        assertEquals(50, utils.getProgressPercentage(Integer.MAX_VALUE / 2 + 1, Integer.MAX_VALUE));
        assertEquals(Integer.MAX_VALUE, utils.progressToTimer(100, Integer.MAX_VALUE));
    }

    @Test
    public void unknownDurationGivesZeroPercent() {
        // VideoView reports -1 until the video is prepared.
        assertEquals(0, utils.getProgressPercentage(0, -1));
        assertEquals(0, utils.getProgressPercentage(500, 0));
    }
}
