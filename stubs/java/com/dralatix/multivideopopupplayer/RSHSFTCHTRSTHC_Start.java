/*
 * The start command: runs the program under Robolectric, which stands in for the phone. It does
 * the host's part only: it fills the stand-in media library from a list (one video a line: the
 * display name, a space, the duration in ms), grants the permissions as a user would in
 * settings, starts the launcher activity, hands the intent that the activity started the service
 * with to the service as Android would, and prints what window 0 shows.
 *
 *   mvn -q test -Dtest=RSHSFTCHTRSTHC_Start -Dvideos=stubs/videos.txt
 *
 * The tests use the same host steps.
 */
package com.dralatix.multivideopopupplayer;

import android.Manifest;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RSHSFTCHTRSTHC_Start {

    /** Registers the stand-in media library and inserts a row a line: "name duration". */
    public static void fillLibrary(List<String> lines) {
        Robolectric.setupContentProvider(RSHSFTCHTRSTHC_MediaLibrary.class, MediaStore.AUTHORITY);
        for (String line : lines) {
            String video = line.trim();
            int cut = video.lastIndexOf(' ');
            if (cut < 0) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, video.substring(0, cut));
            values.put(MediaStore.Video.Media.DURATION, Integer.parseInt(video.substring(cut + 1)));
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** Clears the app's static state, as a fresh start of its process does. */
    public static void freshProcess() {
        // Only these three static fields are reset, whereas a real new process starts every static
        // field of the app afresh.
        RSHSFTCHTRSTHC_MultitaskPopup.sWindowCache = new RSHSFTCHTRSTHC_WindowCache();
        RSHSFTCHTRSTHC_MultitaskPopup.sFocusedWindow = null;
        RSHSFTCHTRSTHC_MultitaskPopup.gracePeriod = 0;
    }

    /**
     * Starts the launcher as after a fresh start of the app's process, with the permissions
     * granted as a user grants them in settings.
     */
    public static ActivityController<RSHSFTCHTRSTHC_MainActivity> startLauncher() {
        freshProcess();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(RSHSFTCHTRSTHC_MainActivity.class).setup();
    }

    /** Starts the launcher and runs the service that it started. */
    public static ServiceController<RSHSFTCHTRSTHC_FloatingWindow> launch() {
        startLauncher();
        return deliverNext(Robolectric.buildService(RSHSFTCHTRSTHC_FloatingWindow.class).create());
    }

    /** Hands the next intent started with startService to the service, as Android does. */
    public static <T extends RSHSFTCHTRSTHC_MultitaskPopup> ServiceController<T> deliverNext(ServiceController<T> service) {
        // The start ID is always 1 here, whereas Android gives each startService call to a running
        // service the next start ID, so a service that compares start IDs sees a different
        // sequence.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void start() throws Exception {
        fillLibrary(Files.readAllLines(Paths.get(System.getProperty("videos", "stubs/videos.txt"))));
        RSHSFTCHTRSTHC_Window window = launch().get().getWindow(0);
        System.out.println("Window 0: " + window.getText());
        ListView list = (ListView) window.findViewById(R.id.videoList);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
