/*
 * Holds the window type used for overlay windows, chosen once when the class loads:
 * TYPE_APPLICATION_OVERLAY from Android 8 (O) on, and TYPE_PHONE before it.
 */
package com.dralatix.multivideopopupplayer;

import android.app.Application;
import android.os.Build;
import android.view.WindowManager;

/** The application class. LAYOUT_FLAG is the window type that draws over other apps. */
public class RSHSFTCHTRSTHC_StartUp extends Application {
    public static int LAYOUT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
}
