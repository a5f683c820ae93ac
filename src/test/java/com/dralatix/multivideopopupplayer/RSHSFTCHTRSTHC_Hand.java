/*
 * Simulates a finger for the Robolectric tests. It builds MotionEvents at window coordinates and
 * passes them to the window's dispatchTouchEvent, the same entry a real touch takes, so focus,
 * raising and the move and resize handlers all run. After every event the main looper is idled 20
 * ms so posted work runs. A tap adds 200 ms more so delayed work such as a click can finish.
 */
package com.dralatix.multivideopopupplayer;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The user's finger: touches that the screen hands to a window. */
final class RSHSFTCHTRSTHC_Hand {
    private RSHSFTCHTRSTHC_Hand() {
    }

    /** One touch event at x, y in the window, then the frames that follow it. */
    static void touch(RSHSFTCHTRSTHC_Window window, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        window.dispatchTouchEvent(event);
        // Recycled after dispatch because obtain takes the event from a shared pool.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        // Uses window coordinates, the same space the window's own dispatch works in.
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    static void tap(RSHSFTCHTRSTHC_Window window, View view) {
        // A tap is a drag with no moves: down and up at the same centre.
        drag(window, view, new int[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Down at the view's centre, a move to each offset from there in turn, then up. */
    static void drag(RSHSFTCHTRSTHC_Window window, View view, int[] dxs, int[] dys) {
        int[] centre = centre(view);
        touch(window, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        // Starting at the centre means an empty offset list lifts the finger where it went down.
        int x = centre[0];
        int y = centre[1];
        for (int i = 0; i < dxs.length; i++) {
            // Offsets are measured from the centre, not from the previous point: {5, 25, 45} moves
            // to centre + 5, then + 25, then + 45.
            x = centre[0] + dxs[i];
            y = centre[1] + dys[i];
            touch(window, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(window, MotionEvent.ACTION_UP, x, y);
    }
}
