/*
 * Runs once at launch. It records the display density that popup sizes depend on, and on Android 6
 * and later asks for the overlay and storage permissions when they are missing. It then starts the
 * floating-window service on window 0 and finishes, so no activity screen stays open.
 */
package com.dralatix.multivideopopupplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The launcher: asks for the permissions the windows need, opens window 0 and finishes.
 */
public class RSHSFTCHTRSTHC_MainActivity extends Activity {
    /** The display density; the windows' dp sizes are computed from it. */
    public static float density;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any window is shown, because the windows multiply dp sizes by it: at
        // density 2, a 230 dp minimum width becomes 460 px.
        density = getResources().getDisplayMetrics().density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // This only opens the settings screen; it does not block, so the show call below
                // runs right away whatever the user answers.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request code 0 is passed along with the request; nothing here reads the
                // answer.
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
            }
        }
        RSHSFTCHTRSTHC_MultitaskPopup.show(this, RSHSFTCHTRSTHC_FloatingWindow.class,
                RSHSFTCHTRSTHC_MultitaskPopup.DEFAULT_ID);
        // Finishing here leaves only the service's windows on screen.
        finish();
    }
}
