/*
 * Robolectric checks of the launcher. The first test checks that it finishes, records the density,
 * and asks RSHSFTCHTRSTHC_FloatingWindow to show window 0, and that delivering that intent adds an
 * overlay-type window and puts the service in the foreground. The second test checks that missing
 * permissions are requested. It then swaps the service's static window manager for a proxy whose
 * addView throws BadTokenException, as Android does without the overlay permission, restores the
 * real one, and checks that a later show succeeds.
 */
package com.dralatix.multivideopopupplayer;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class RSHSFTCHTRSTHC_MainActivityTest {

    @Test
    public void launcherShowsWindowZeroOverOtherAppsInTheForeground() {
        Application application = RuntimeEnvironment.getApplication();
        RSHSFTCHTRSTHC_Start.fillLibrary(Collections.<String>emptyList());
        ActivityController<RSHSFTCHTRSTHC_MainActivity> launcher = RSHSFTCHTRSTHC_Start.startLauncher();
        // The launcher finishes inside onCreate, so it is already finishing once started.
        assertTrue(launcher.get().isFinishing());
        // A delta of 0 requires exactly the same float.
        assertEquals(application.getResources().getDisplayMetrics().density, RSHSFTCHTRSTHC_MainActivity.density, 0f);

        // peek leaves the intent queued so the deliverNext below can still take it.
        Intent started = shadowOf(application).peekNextStartedService();
        assertEquals(RSHSFTCHTRSTHC_MultitaskPopup.ACTION_SHOW, started.getAction());
        // The id travels as the _id extra; the -1 default makes a missing extra fail the check.
        assertEquals(0, started.getIntExtra("_id", -1));
        assertEquals(RSHSFTCHTRSTHC_FloatingWindow.class.getName(), started.getComponent().getClassName());

        RSHSFTCHTRSTHC_FloatingWindow service = RSHSFTCHTRSTHC_Start.deliverNext(
                Robolectric.buildService(RSHSFTCHTRSTHC_FloatingWindow.class).create()).get();
        RSHSFTCHTRSTHC_Window window = service.getWindow(0);
        // Being among WindowManagerGlobal's views means addView really ran for this window.
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(window));
        // The window uses the overlay window type chosen in RSHSFTCHTRSTHC_StartUp.
        assertEquals(RSHSFTCHTRSTHC_StartUp.LAYOUT_FLAG, window.getLayoutParams().type);
        // The service went to the foreground under its own notification id.
        assertEquals(RSHSFTCHTRSTHC_MultitaskPopup.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void launcherAsksForThePermissionsItLacksAndShowsTheWindowOnceGranted() {
        RSHSFTCHTRSTHC_Start.freshProcess();
        RSHSFTCHTRSTHC_Start.fillLibrary(Collections.<String>emptyList());
        // With the overlay permission absent, the launcher must open the settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        ShadowActivity launcher = shadowOf(Robolectric.buildActivity(RSHSFTCHTRSTHC_MainActivity.class).setup().get());
        List<String> asked = new ArrayList<>();
        // Collects the action of every started activity, so the check does not depend on where the
        // settings screen falls among them.
        for (Intent intent; (intent = launcher.getNextStartedActivity()) != null; ) {
            asked.add(intent.getAction());
        }
        assertTrue(asked.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        // Storage permission was not granted in this process, so the launcher asks for it as well.
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                launcher.getLastRequestedPermission().requestedPermissions);

        // Without the permission Android refuses the window; the next start after granting shows it.
        ServiceController<RSHSFTCHTRSTHC_FloatingWindow> service = Robolectric.buildService(RSHSFTCHTRSTHC_FloatingWindow.class).create();
        // Kept so the real manager can be put back after the failing delivery.
        WindowManager windowManager = RSHSFTCHTRSTHC_MultitaskPopup.mWindowManager;
        RSHSFTCHTRSTHC_MultitaskPopup.mWindowManager = (WindowManager) Proxy.newProxyInstance(
                WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied for window type");
                    }
                    // Every call other than addView reaches the real manager unchanged.
                    return method.invoke(windowManager, args);
                });
        // Delivers the launcher's show while addView throws; the test goes on, so the service must
        // survive the refusal.
        RSHSFTCHTRSTHC_Start.deliverNext(service);
        RSHSFTCHTRSTHC_MultitaskPopup.mWindowManager = windowManager;
        ShadowSettings.setCanDrawOverlays(true);
        // A second launcher run, now with the overlay permission, queues another show intent.
        Robolectric.buildActivity(RSHSFTCHTRSTHC_MainActivity.class).setup();
        RSHSFTCHTRSTHC_Start.deliverNext(service);
        // The window is on screen only after this second delivery.
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(service.get().getWindow(0)));
    }
}
