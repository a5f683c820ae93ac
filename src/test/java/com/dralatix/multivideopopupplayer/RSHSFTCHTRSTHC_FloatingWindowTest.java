/*
 * Robolectric checks of the video player inside window 0 of RSHSFTCHTRSTHC_FloatingWindow. Each
 * test fills the media library with "title durationMs" strings, launches the service, and drives
 * the window with RSHSFTCHTRSTHC_Hand taps and drags. Assertions then read views, the shadow
 * VideoView and the main looper. A row's content URI follows its position: the first entry is
 * media 1, the second media 2. The looper is idled after touches so posted updates, such as the
 * seek bar refresh, run before anything is checked.
 */
package com.dralatix.multivideopopupplayer;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.Arrays;

import static com.dralatix.multivideopopupplayer.RSHSFTCHTRSTHC_Hand.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player in a window. */
@RunWith(RobolectricTestRunner.class)
public class RSHSFTCHTRSTHC_FloatingWindowTest {
    /**
     * Kept so a test can deliver the service's next queued intent, which the close tap needs.
     */
    private ServiceController<RSHSFTCHTRSTHC_FloatingWindow> service;
    private RSHSFTCHTRSTHC_Window window;

    private void open(String... videos) {
        RSHSFTCHTRSTHC_Start.fillLibrary(Arrays.asList(videos));
        service = RSHSFTCHTRSTHC_Start.launch();
        // After launch, the service's window 0 holds the list built from the library just filled.
        window = service.get().getWindow(0);
    }

    private void openAndPlay(int row) {
        open("Sunset.mp4 60000", "A very long name for a holiday video.mp4 120000", "Cat.mkv 9000");
        // Taps the row view itself through the window's own touch dispatch, as a finger would, so
        // focus handling runs too.
        tap(window, ((ListView) window.findViewById(R.id.videoList)).getChildAt(row));
    }

    private View view(int id) {
        return window.findViewById(id);
    }

    private ShadowVideoView video() {
        return shadowOf((RSHSFTCHTRSTHC_VodView) view(R.id.videoView));
    }

    @Test
    public void listShowsTheLibraryInProviderOrderWithTitlesCut() {
        open("Sunset.mp4 60000", "A very long name for a holiday video.mp4 120000", "Cat.mkv 9000");
        ListView list = (ListView) view(R.id.videoList);
        // getChildCount counts only laid-out row views, so this also checks that all three rows
        // fit.
        assertEquals(3, list.getChildCount());
        // The second title is cut to its first 25 characters; titles shorter than that are shown
        // whole.
        String[] expected = {"Sunset.mp4", "A very long name for a ho", "Cat.mkv"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void emptyLibraryShowsAnEmptyList() {
        open();
        // getCount reads the adapter, so zero means the adapter is empty, not merely that no rows
        // were laid out; the list panel still shows.
        assertEquals(0, ((ListView) view(R.id.videoList)).getCount());
        assertEquals(View.VISIBLE, view(R.id.playlist_layout).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndTheBarAndTimesFollowIt() {
        // Row 1 is the second library entry, so its URI ends in media id 2.
        openAndPlay(1);
        assertEquals(View.VISIBLE, view(R.id.player_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.playlist_layout).getVisibility());
        assertEquals("content://media/external/video/media/2", video().getVideoURIString());
        assertTrue(((RSHSFTCHTRSTHC_VodView) view(R.id.videoView)).isPlaying());

        video().setDuration(120000);
        ((RSHSFTCHTRSTHC_VodView) view(R.id.videoView)).seekTo(30000);
        // The 100 ms idle lets the posted progress update run after the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SeekBar bar = (SeekBar) view(R.id.musicSeekbar);
        assertEquals(100, bar.getMax());
        // With duration 120000 and position 30000, the bar shows 30000 * 100 / 120000 = 25 out of
        // a maximum of 100.
        assertEquals(25, bar.getProgress());
        // 30000 ms is labelled 0:30 and 120000 ms is labelled 2:00, both in m:ss form.
        assertEquals("0:30", ((TextView) view(R.id.left_time)).getText().toString());
        assertEquals("2:00", ((TextView) view(R.id.right_time)).getText().toString());

        // Closing the window stops the updates.
        tap(window, view(R.id.close));
        // The close tap only starts the service with a close intent; delivering that intent closes
        // the window.
        RSHSFTCHTRSTHC_Start.deliverNext(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A zero next-task time means nothing is left queued on the looper, so the repeating
        // progress update was removed along with the window.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void playPauseSwitchesPlaybackAndLook() {
        openAndPlay(0);
        ImageView play = (ImageView) view(R.id.play_pause);
        // Each tap flips both playback and the button background: pausing shows the play drawable,
        // playing again shows the pause drawable.
        tap(window, play);
        assertFalse(((RSHSFTCHTRSTHC_VodView) view(R.id.videoView)).isPlaying());
        assertEquals(R.drawable.play_selector, shadowOf(play.getBackground()).getCreatedFromResId());
        tap(window, play);
        assertTrue(((RSHSFTCHTRSTHC_VodView) view(R.id.videoView)).isPlaying());
        assertEquals(R.drawable.pause_selector, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousPlayNeighboursAndStopAtTheEnds() {
        openAndPlay(0);
        // Previous on the first row stays on it, so the URI is still media 1.
        tap(window, view(R.id.prev_video));
        assertEquals("content://media/external/video/media/1", video().getVideoURIString());
        tap(window, view(R.id.next_video));
        tap(window, view(R.id.next_video));
        assertEquals("content://media/external/video/media/3", video().getVideoURIString());
        // Next on the last row stays on media 3 instead of wrapping to the first.
        tap(window, view(R.id.next_video));
        assertEquals("content://media/external/video/media/3", video().getVideoURIString());
        tap(window, view(R.id.prev_video));
        assertEquals("content://media/external/video/media/2", video().getVideoURIString());
    }

    @Test
    public void draggingTheSeekBarSeeksToThatPercentage() {
        openAndPlay(0);
        video().setDuration(60000);
        SeekBar bar = (SeekBar) view(R.id.musicSeekbar);
        // One move a quarter of the bar's width right of its centre lands near 75 percent, hence
        // more than 50.
        RSHSFTCHTRSTHC_Hand.drag(window, bar, new int[] {bar.getWidth() / 4}, new int[] {0});
        assertTrue(bar.getProgress() > 50);
        // The seek position is progress * 60000 / 100, which is progress * 600 ms for this 60000
        // ms video; 75 gives 45000.
        assertEquals(bar.getProgress() * 600, ((RSHSFTCHTRSTHC_VodView) view(R.id.videoView)).getCurrentPosition());
    }

    @Test
    public void tappingTheVideoTogglesTheControls() {
        openAndPlay(0);
        // Each tap on the video flips the controls between hidden and shown.
        tap(window, view(R.id.videoView));
        assertEquals(View.GONE, view(R.id.controller_layout).getVisibility());
        tap(window, view(R.id.videoView));
        assertEquals(View.VISIBLE, view(R.id.controller_layout).getVisibility());
    }

    @Test
    public void unsupportedFileToastsAndGoesBackToTheList() {
        openAndPlay(2);
        // onError is called directly on the listener the player installed, as the media framework
        // would call it for a file it cannot play.
        video().getOnErrorListener().onError(null, 1, 0);
        assertEquals("Unsupported format", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.player_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.playlist_layout).getVisibility());
    }

    @Test
    public void playlistButtonStopsAndShowsTheListOnTheFirstTap() {
        openAndPlay(0);
        // A single tap is enough because the button hands each touch to the move handler before
        // its own click handling runs.
        tap(window, view(R.id.btnPlaylist));
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
        assertEquals(View.GONE, view(R.id.player_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.playlist_layout).getVisibility());
        // The body takes the list colour again once the list is back.
        assertEquals(window.getContext().getColor(R.color.listView), ((ColorDrawable) view(R.id.body).getBackground()).getColor());
    }
}
