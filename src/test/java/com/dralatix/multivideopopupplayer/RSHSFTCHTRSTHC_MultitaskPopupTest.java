/*
 * Robolectric checks of the popup service through RSHSFTCHTRSTHC_FloatingWindow. They cover
 * dragging, docking at the left edge, resizing, adding and closing windows, saving and restoring
 * geometry in default shared preferences, the key and focus hooks, and the intents the static
 * helpers send. Static calls such as show and close only start the service with an intent, so each
 * one is followed by deliverNext to run it. Touches go through RSHSFTCHTRSTHC_Hand so the window's
 * own dispatch runs, and the main looper is idled wherever posted work must finish before a check.
 */
package com.dralatix.multivideopopupplayer;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dralatix.multivideopopupplayer.RSHSFTCHTRSTHC_Hand.drag;
import static com.dralatix.multivideopopupplayer.RSHSFTCHTRSTHC_Hand.tap;
import static com.dralatix.multivideopopupplayer.RSHSFTCHTRSTHC_Start.deliverNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The popup windows and their service. */
@RunWith(RobolectricTestRunner.class)
public class RSHSFTCHTRSTHC_MultitaskPopupTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Held so tests can deliver queued intents and end the service.
     */
    private ServiceController<RSHSFTCHTRSTHC_FloatingWindow> service;

    @Before
    public void fillLibrary() {
        RSHSFTCHTRSTHC_Start.fillLibrary(Arrays.asList("Sunset.mp4 60000", "Cat.mkv 9000"));
    }

    private RSHSFTCHTRSTHC_Window window(int id) {
        return service.get().getWindow(id);
    }

    private RSHSFTCHTRSTHC_Window addWindow(int fromId) {
        // The add button only starts the service with a show intent for a new id; deliverNext
        // shows the window.
        tap(window(fromId), window(fromId).findViewById(R.id.add));
        deliverNext(service);
        // The new window has the highest id handed out so far, one below the next unique id.
        return window(service.get().getUniqueId() - 1);
    }

    private static boolean focusable(RSHSFTCHTRSTHC_Window window) {
        // A window counts as focusable when FLAG_NOT_FOCUSABLE is clear, the flag the focus change
        // toggles.
        return (window.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    @Test
    public void dragMovesTheWindowAndATapRaisesAndFocusesIt() {
        service = RSHSFTCHTRSTHC_Start.launch();
        RSHSFTCHTRSTHC_Window first = window(0);
        RSHSFTCHTRSTHC_Window second = addWindow(0);
        // The newly added window takes the focus from window 0.
        assertSame(second, service.get().getFocusedWindow());

        // Tapping the title of the first window focuses it and, since it is not in front, raises
        // it.
        tap(first, first.findViewById(R.id.windowTitle));
        assertSame(first, service.get().getFocusedWindow());
        assertTrue(focusable(first));
        // Only one window at a time is focusable, so the second one lost it.
        assertFalse(focusable(second));
        assertEquals(0, RSHSFTCHTRSTHC_MultitaskPopup.inFront);
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        // Raising adds the window again, so it becomes the last and topmost view.
        assertSame(first, views.get(views.size() - 1));

        // Moves inside the 10 px threshold leave the window still; past it, it follows the finger.
        int x = first.getLayoutParams().x;
        int y = first.getLayoutParams().y;
        // Each move is measured from the title's centre. The 5 px move stays within the threshold,
        // so the window does not move. The move to 25, 10 starts the drag, and the window then
        // follows the rest: 45 - 25 = 20 right and 20 - 10 = 10 down.
        drag(first, first.findViewById(R.id.windowTitle), new int[] {5, 25, 45}, new int[] {0, 10, 20});
        assertEquals(x + 20, first.getLayoutParams().x);
        assertEquals(y + 10, first.getLayoutParams().y);
    }

    @Test
    public void releasingAtTheLeftEdgeDocksAndDraggingOutRestoresTheSize() {
        service = RSHSFTCHTRSTHC_Start.launch();
        RSHSFTCHTRSTHC_Window window = window(0);
        View bar = window.findViewById(R.id.windowTitle);
        int x = window.getLayoutParams().x;
        // Whatever the window's start x, the last offset carries the finger past the left edge; on
        // release, docking pins x at -5.
        drag(window, bar, new int[] {-5, -15, -20 - x}, new int[] {0, 0, 0});
        assertEquals(-5, window.getLayoutParams().x);
        assertFalse(window.fullSize);
        // The full size is saved in dockW and dockH before the window shrinks.
        assertEquals(window.getWidth(), window.dockW);
        assertEquals(window.getHeight(), window.dockH);
        // Dragged along the edge, it stays docked and only follows the finger.
        int y = window.getLayoutParams().y;
        // Vertical moves of 5, 25, 45 and 65: the drag starts at 25, so the window follows by 65 -
        // 25 = 40 and stays docked.
        drag(window, bar, new int[] {0, 0, 0, 0}, new int[] {5, 25, 45, 65});
        // Gives posted work a second to run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(window.fullSize);
        assertEquals(y + 40, window.getLayoutParams().y);

        // The corner is dragged while docked; undocking below still restores dockW by dockH.
        drag(window, window.findViewById(R.id.corner), new int[] {20}, new int[] {20});
        y = window.getLayoutParams().y;
        // A rightward drag that passes the threshold at 15 and ends at 35 pulls the window off the
        // edge and undocks it.
        drag(window, bar, new int[] {5, 15, 35}, new int[] {0, 0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(window.fullSize);
        assertEquals(window.dockW, window.getLayoutParams().width);
        assertEquals(window.dockH, window.getLayoutParams().height);
        int icon = application.getDrawable(R.drawable.icon_48).getIntrinsicHeight();
        // Undocking moves the top up by half the full height less half the icon height. For a 400
        // px window and a 48 px icon that is 200 - 24 = 176 px.
        assertEquals(y - (window.dockH / 2 - icon / 2), window.getLayoutParams().y);
    }

    @Test
    public void resizeHandleResizesWindowAndVideoTogetherWithinLimits() {
        service = RSHSFTCHTRSTHC_Start.launch();
        RSHSFTCHTRSTHC_Window window = window(0);
        // Starts playback first so the video view is shown and follows the window's size.
        tap(window, ((ListView) window.findViewById(R.id.videoList)).getChildAt(0));
        View corner = window.findViewById(R.id.corner);
        RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams params = window.getLayoutParams();
        int width = params.width;
        int height = params.height;
        // Unlike moving, resizing has no threshold: offsets ending at 30, 20 grow the params by
        // exactly that much.
        drag(window, corner, new int[] {15, 30}, new int[] {10, 20});
        assertEquals(width + 30, params.width);
        assertEquals(height + 20, params.height);
        View video = window.findViewById(R.id.videoView);
        // After the resize, the video view measures exactly the window's new params.
        assertEquals(params.width, video.getWidth());
        assertEquals(params.height, video.getHeight());

        int displayWidth = application.getResources().getDisplayMetrics().widthPixels;
        // A huge width is capped at the display width less 5 px.
        drag(window, corner, new int[] {5000}, new int[] {0});
        assertEquals(displayWidth - 5, params.width);
        // Shrinking far past the limit stops at the minimum, which is at least 230 by 180 dp.
        drag(window, corner, new int[] {-5000}, new int[] {-5000});
        float density = RSHSFTCHTRSTHC_MainActivity.density;
        assertEquals(params.minWidth, params.width);
        assertEquals(params.minHeight, params.height);
        assertTrue(params.width >= 230 * density && params.height >= 180 * density);
    }

    @Test
    public void addButtonOpensTheNextWindowWithItsOwnList() {
        service = RSHSFTCHTRSTHC_Start.launch();
        // Each added window gets its own params and its own list, both built from the same
        // two-entry library.
        RSHSFTCHTRSTHC_Window second = addWindow(0);
        assertSame(second, window(1));
        // 1 is the shown state of the visibility field.
        assertEquals(1, second.visibility);
        assertNotSame(window(0).getLayoutParams(), second.getLayoutParams());
        ListView list = (ListView) second.findViewById(R.id.videoList);
        assertNotSame(window(0).findViewById(R.id.videoList), list);
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void closeButtonRemovesTheWindowItsSavedStateAndLastlyTheNotification() throws Exception {
        service = RSHSFTCHTRSTHC_Start.launch();
        addWindow(0);
        RSHSFTCHTRSTHC_Window third = addWindow(1);
        // A file that window 1's saved state points at, and one whose name only shares its prefix.
        File sticky = new File(Environment.getExternalStorageDirectory(), "FloatingStickies/sticky1.txt");
        File otherSticky = new File(sticky.getParentFile(), "sticky10.txt");
        sticky.getParentFile().mkdirs();
        sticky.createNewFile();
        otherSticky.createNewFile();
        // Saved state is stored as "x,y,width,height,path" under the key _id followed by the
        // window id.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("_id1", "1,2,300,300," + sticky.getAbsolutePath()).commit();

        RSHSFTCHTRSTHC_Window second = window(1);
        tap(second, second.findViewById(R.id.close));
        deliverNext(service);
        // Window 1 is gone from the service and from the window manager.
        assertNull(window(1));
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(second));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(application).contains("_id1"));
        // The file named in the saved state is deleted, but sticky10.txt survives, so the match is
        // exact and not by prefix.
        assertFalse(sticky.exists());
        assertTrue(otherSticky.exists());
        // Ids are not reused: after 0 and 2 the next one is 3.
        assertEquals(3, service.get().getUniqueId());

        // With two windows still open, the service stays in the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        for (RSHSFTCHTRSTHC_Window window : new RSHSFTCHTRSTHC_Window[] {window(0), third}) {
            tap(window, window.findViewById(R.id.close));
            deliverNext(service);
        }
        // Closing the last window ends the foreground state, and its notification with it.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void exitFromTheNotificationSavesEveryWindowAndReopeningRestoresIt() throws Exception {
        service = RSHSFTCHTRSTHC_Start.launch();
        RSHSFTCHTRSTHC_Window window = window(0);
        // Moves and resizes first so the saved geometry differs from the default.
        drag(window, window.findViewById(R.id.windowTitle), new int[] {5, 25, 45}, new int[] {0, 10, 20});
        drag(window, window.findViewById(R.id.corner), new int[] {20}, new int[] {30});
        RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams saved = window.getLayoutParams();

        // The notification's content intent is the exit: it saves and closes every window.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        deliverNext(service);
        assertTrue(service.get().getExistingIds().isEmpty());
        // With no windows left the service stops itself; destroy ends it so that a fresh instance
        // does the restoring.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // A new service instance reads the saved geometry for id 0.
        RSHSFTCHTRSTHC_MultitaskPopup.show(application, RSHSFTCHTRSTHC_FloatingWindow.class, 0);
        service = deliverNext(Robolectric.buildService(RSHSFTCHTRSTHC_FloatingWindow.class).create());
        RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams restored = window(0).getLayoutParams();
        assertEquals(Arrays.asList(saved.x, saved.y, saved.width, saved.height),
                Arrays.asList(restored.x, restored.y, restored.width, restored.height));
        // The saved title text comes back too, trailing newline included.
        assertEquals("Window0\n", window(0).getText());
    }

    @Test
    public void savedGeometryIsRestoredNoSmallerThanTheMinimumAndBadValuesAreIgnored() {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("_id0", "10,20,50,40,none").putString("_id1", "10,twenty").commit();
        service = RSHSFTCHTRSTHC_Start.launch();
        RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams small = window(0).getLayoutParams();
        float density = RSHSFTCHTRSTHC_MainActivity.density;
        // The 50 by 40 px size is raised to the 230 by 180 dp minimum, while x and y are kept as
        // saved.
        assertEquals(Arrays.asList(10, 20, (int) (230 * density), (int) (180 * density)),
                Arrays.asList(small.x, small.y, small.width, small.height));
        RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams garbled = addWindow(0).getLayoutParams();
        // The garbled entry is ignored, and window 1 opens at the default 260 by 210 dp.
        assertEquals(Arrays.asList((int) (260 * density), (int) (210 * density)),
                Arrays.asList(garbled.width, garbled.height));
    }

    /** Hears the service's hooks as an app overriding them would. */
    public static class RSHSFTCHTRSTHC_HearingWindow extends RSHSFTCHTRSTHC_FloatingWindow {
        final List<String> heard = new ArrayList<>();

        @Override
        public boolean onKeyEvent(int id, RSHSFTCHTRSTHC_Window window, KeyEvent event) {
            heard.add("key " + event.getKeyCode());
            return super.onKeyEvent(id, window, event);
        }

        @Override
        public boolean onFocusChange(int id, RSHSFTCHTRSTHC_Window window, boolean focus) {
            heard.add("focus " + focus);
            return super.onFocusChange(id, window, focus);
        }
    }

    @Test
    public void keyEventsAndFocusChangesReachTheService() {
        RSHSFTCHTRSTHC_Start.launch();
        RSHSFTCHTRSTHC_MultitaskPopup.show(application, RSHSFTCHTRSTHC_HearingWindow.class, 0);
        // The hearing service is a separate class, so its window 0 lives beside the one launched
        // above.
        RSHSFTCHTRSTHC_HearingWindow hearing = deliverNext(Robolectric.buildService(RSHSFTCHTRSTHC_HearingWindow.class).create()).get();
        RSHSFTCHTRSTHC_Window window = hearing.getWindow(0);
        // The newly shown window holds the focus, which was heard as "focus true".
        assertTrue(focusable(window));

        // Key 66 is KEYCODE_ENTER; it is heard after the focus and before the outside touch.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // An outside touch at -10, -10 unfocuses the window through dispatchTouchEvent's
        // ACTION_OUTSIDE branch.
        RSHSFTCHTRSTHC_Hand.touch(window, MotionEvent.ACTION_OUTSIDE, -10, -10);
        assertEquals(Arrays.asList("focus true", "key 66", "focus false"), hearing.heard);
        assertFalse(focusable(window));
        // Once the window is unfocused, the service no longer has a focused window.
        assertNull(hearing.getFocusedWindow());
    }

    @Test
    public void staticCallsStartTheServiceWithTheirIntents() {
        Bundle data = new Bundle();
        RSHSFTCHTRSTHC_MultitaskPopup.show(application, RSHSFTCHTRSTHC_FloatingWindow.class, 4);
        RSHSFTCHTRSTHC_MultitaskPopup.close(application, RSHSFTCHTRSTHC_FloatingWindow.class, 4);
        RSHSFTCHTRSTHC_MultitaskPopup.closeAll(application, RSHSFTCHTRSTHC_FloatingWindow.class);
        RSHSFTCHTRSTHC_MultitaskPopup.sendData(application, RSHSFTCHTRSTHC_FloatingWindow.class, 4, 7, data,
                RSHSFTCHTRSTHC_FloatingWindow.class, 2);
        // Started intents are checked in the order the static calls were made, and each names the
        // service class.
        for (String action : new String[] {"SHOW", "CLOSE", "CLOSE_ALL", "SEND_DATA"}) {
            Intent intent = shadowOf(application).getNextStartedService();
            assertEquals(action, intent.getAction());
            assertEquals(RSHSFTCHTRSTHC_FloatingWindow.class.getName(), intent.getComponent().getClassName());
            // CLOSE_ALL carries no _id extra, so the -9 default comes back.
            assertEquals(action.equals("CLOSE_ALL") ? -9 : 4, intent.getIntExtra("_id", -9));
            if (action.equals("SEND_DATA")) {
                assertEquals(7, intent.getIntExtra("requestCode", 0));
                assertEquals(2, intent.getIntExtra("fromId", 0));
                // The bundle is passed through as the same object under its own extra key.
                assertSame(data, intent.getBundleExtra("wei.mark.standout.data"));
            }
        }
    }

    @Test
    public void startCommandRestoresNothingAndRefusesIdMinusOne() {
        service = RSHSFTCHTRSTHC_Start.launch();
        Intent restore = RSHSFTCHTRSTHC_MultitaskPopup.getShowIntent(application, RSHSFTCHTRSTHC_FloatingWindow.class, 0);
        // For an id whose window already exists, getShowIntent asks for RESTORE instead of SHOW.
        assertEquals("RESTORE", restore.getAction());
        service.withIntent(restore).startCommand(0, 2);
        // Restoring a window that is already shown leaves it shown, with visibility 1.
        assertEquals(1, window(0).visibility);

        Intent minusOne = RSHSFTCHTRSTHC_MultitaskPopup.getShowIntent(application, RSHSFTCHTRSTHC_FloatingWindow.class, -1);
        // Id -1 is refused with a RuntimeException when the intent is handled.
        assertThrows(RuntimeException.class, () -> service.withIntent(minusOne).startCommand(0, 3));
    }
}
