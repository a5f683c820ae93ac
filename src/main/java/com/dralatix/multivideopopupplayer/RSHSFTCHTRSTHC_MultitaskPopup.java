/*
 * Runs floating popup windows drawn over other apps through the WindowManager and keeps them in a
 * static cache keyed by window id and service class. The static helpers build intents, and
 * onStartCommand routes them to show, close, closeAll or onReceiveData. show adds the view, caches
 * it, posts a foreground notification, focuses the window and reloads any text saved for it. close
 * removes the view and leaves the foreground state once no window of the class is left. The touch
 * handlers drag, dock, undock and resize windows through StandOutLayoutParams, and SaveWindowsTask
 * writes each window's text and geometry to storage for show to read back.
 */
package com.dralatix.multivideopopupplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply the app name, icon, window content and layout params. Each boolean hook that
 * returns true cancels its operation. The static fields below are shared by every instance and
 * subclass in the process.
 */
public abstract class RSHSFTCHTRSTHC_MultitaskPopup extends Service {
    /**
     * Used when an intent carries no "_id" extra, so an intent without an id acts on window 0.
     */
    public static final int DEFAULT_ID = 0;
    public static final int ONGOING_NOTIFICATION_ID = -1;
    public static final int DISREGARD_ID = -2;
    public static final String ACTION_SHOW = "SHOW";
    public static final String ACTION_RESTORE = "RESTORE";
    public static final String ACTION_CLOSE = "CLOSE";
    public static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
    public static final String ACTION_SEND_DATA = "SEND_DATA";
    static final String TAG = "StandOutWindow";
    private long savedTime = 0L;
    /**
     * Id of the window last passed to show or raised by bringToFront. It is static, so all
     * services share it.
     */
    public static int inFront;
    /**
     * Set when a drag pulls a docked window off the left edge. It stays true until the fade-out's
     * posted callback restores the window's size, and while it is true ACTION_UP does not dock the
     * window again.
     */
    public boolean undocking = false;
    /**
     * Static, so windows outlive a single service instance. Entries are keyed by id and class, so
     * two subclasses can each have a window with the same id.
     */
    static RSHSFTCHTRSTHC_WindowCache sWindowCache = new RSHSFTCHTRSTHC_WindowCache();
    /**
     * focus() unfocuses the window held here before it focuses another one.
     */
    static RSHSFTCHTRSTHC_Window sFocusedWindow;
    /**
     * Set in onCreate. The StandOutLayoutParams constructors read it, so layout params can only be
     * built after a service has been created.
     */
    public static WindowManager mWindowManager;
    private NotificationManager mNotificationManager;
    /**
     * Tells show whether to call startForeground or just re-notify. close resets it when the last
     * window of this class goes away.
     */
    private boolean startedForeground;
    /**
     * Time in milliseconds set by the undock logic. show() returns null until more than 1000 ms
     * have passed since this time.
     */
    public static long gracePeriod;
    LayoutInflater mLayoutInflater;
    public static int editId;

    /**
     * Delivered through startService, so the work happens later in onStartCommand and not on this
     * call.
     */
    public static void show(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls, int id) {
        context.startService(getShowIntent(context, cls, id));
    }

    public static void close(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls, int id) {
        context.startService(getCloseIntent(context, cls, id));
    }

    public static void closeAll(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls) {
        context.startService(getCloseAllIntent(context, cls));
    }

    public static void sendData(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> toCls, int toId, int requestCode, Bundle data, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> fromCls, int fromId) {
        context.startService(getSendDataIntent(context, toCls, toId, requestCode, data, fromCls, fromId));
    }

    public static Intent getShowIntent(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls, int id) {
        boolean cached = sWindowCache.isCached(id, cls);
        // A window already in the cache gets RESTORE with a per-window data URI. A window not in
        // the cache gets SHOW with no data. onStartCommand acts only on SHOW, CLOSE, CLOSE_ALL and
        // SEND_DATA.
        return new Intent(context, cls).putExtra("_id", id).setAction((cached?ACTION_RESTORE:ACTION_SHOW)).setData((cached?Uri.parse("standout://" + cls + '/' + id):null));
    }

    public static Intent getCloseIntent(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls, int id) {
        return new Intent(context, cls).putExtra("_id", id).setAction(ACTION_CLOSE);
    }

    public static Intent getCloseAllIntent(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls) {
        return new Intent(context, cls).setAction(ACTION_CLOSE_ALL);
    }

    /**
     * The sender class travels as a Serializable extra, because Class implements Serializable, and
     * onStartCommand reads it back with getSerializableExtra.
     */
    public static Intent getSendDataIntent(Context context, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> toCls, int toId, int requestCode, Bundle data, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> fromCls, int fromId) {
        return new Intent(context, toCls).putExtra("_id", toId).putExtra("requestCode", requestCode).putExtra("wei.mark.standout.data", data).putExtra("wei.mark.standout.fromCls", fromCls).putExtra("fromId", fromId).setAction(ACTION_SEND_DATA);
    }

    /**
     * Must run before any StandOutLayoutParams is built, because their position math reads the
     * static mWindowManager set here.
     */
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        mNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        startedForeground = false;
    }

    /**
     * Runs SaveWindowsTask on a new background thread and returns at once without waiting for the
     * write.
     */
    public void save() {
        Thread thread = new Thread(new SaveWindowsTask());
        thread.start();
    }

    /**
     * Sends each known action to its handler. An unknown action, including RESTORE, falls through
     * and does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int id;
        if (intent != null) {
            String action = intent.getAction();
            // CLOSE_ALL intents carry no "_id", so they read DEFAULT_ID here and pass the check
            // below.
            id = intent.getIntExtra("_id", DEFAULT_ID);
            if (id == ONGOING_NOTIFICATION_ID) {
                throw new RuntimeException("_id cannot equals StandOutWindow.ONGOING_NOTIFICATION_ID");
            }

            if (ACTION_SHOW.equals(action)) {
                show(id);
            } else if (ACTION_CLOSE.equals(action)) {
                // The saved "_id<id>" entry is removed before closing, so a later show(id) finds
                // an empty string and restores no text.
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().remove("_id" + String.valueOf(id)).commit();
                this.close(id);

                try {
                    // Deletes sticky<id>.txt from the FloatingStickies folder. Any exception is
                    // swallowed and the close still counts, for example the NullPointerException
                    // when listFiles returns null for an unreadable folder.
                    File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FloatingStickies/");
                    root.mkdirs();
                    File[] files;
                    int count = (files = root.listFiles()).length;

                    for(int index = 0; index < count; ++index) {
                        File f = files[index];
                        if (f.getName().equals("sticky" + id + ".txt")) {
                            f.delete();
                        }
                    }
                } catch (Exception ignored) {}
            } else if (ACTION_CLOSE_ALL.equals(action)) {
                this.closeAll();
                // stopSelf leads to onDestroy, which calls closeAll again. By then only windows
                // whose onClose cancelled are still cached.
                this.stopSelf();
            } else if (ACTION_SEND_DATA.equals(action)) {
                // Unchecked cast: a fromCls extra that is missing or of another type reaches
                // onReceiveData as null or fails with ClassCastException.
                this.onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("wei.mark.standout.data"), (Class<? extends RSHSFTCHTRSTHC_MultitaskPopup>) intent.getSerializableExtra("wei.mark.standout.fromCls"), intent.getIntExtra("fromId", DEFAULT_ID));
            }
        } else {
            Log.w(TAG, "Tried to onStartCommand() with a null intent.");
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // more start intents are pending.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        // closeAll() also saves every window's text first.
        closeAll();
        stopSelf();
    }

    /**
     * Binding is not supported. Clients reach the service only through the start intents built
     * above.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract void createAndAttachView(int id, FrameLayout frame);

    /**
     * The subclass returns the size and position to use for window id. The StandOutLayoutParams
     * constructors help build one.
     */
    public abstract RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams getParams(int id, RSHSFTCHTRSTHC_Window window);

    /**
     * The default 0 leaves FLAG_WINDOW_EDGE_LIMITS_ENABLE unset, so StandOutLayoutParams adds
     * FLAG_LAYOUT_NO_LIMITS and windows may extend past the screen.
     */
    public int getFlags(int id) {
        return 0;
    }

    public String getTitle(int id) {
        return this.getAppName();
    }

    public int getIcon(int id) {
        return this.getAppIcon();
    }

    public String getPersistentNotificationTitle(int id) {
        return this.getAppName() + " Running";
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public int getHiddenIcon() {
        return this.getAppIcon();
    }

    public String getHiddenNotificationTitle(int id) {
        return this.getAppName() + " Hidden";
    }

    public String getHiddenNotificationMessage(int id) {
        return "";
    }

    public Intent getHiddenNotificationIntent(int id) {
        return null;
    }

    public List<DropDownListItem> getDropDownItems(int id) {
        return null;
    }

    public int getThemeStyle() {
        return 0;
    }



    public Runnable getAddRunnable(int id) {
        return null;
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground. Its title comes
     * from R.string.app_name and its text is the fixed "popup".
     */
    public Notification getPersistentNotification(int id) {

        Notification notification;
        int icon = this.getHiddenIcon();
        Context c1 = this.getApplicationContext();
        Intent notificationIntent = this.getPersistentNotificationIntent(id);
        PendingIntent contentIntent = null;
        // With no intent, contentIntent stays null and tapping the notification does nothing.
        if(notificationIntent != null) {
            // With FLAG_UPDATE_CURRENT, extras in an existing matching
            // intent are replaced.
            contentIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // From Android O a channel is required. Creating a channel whose id already exists does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
            mNotificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(c1, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.play)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setContentText("popup");
            notification = builder.build();
        } else {
            // Before O the small icon is getHiddenIcon(). The O branch uses R.drawable.play
            // instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(c1)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(icon)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setContentText("popup");
            notification = builder.build();
        }

        return notification;
    }

    public Notification getHiddenNotification(int id) {
        // Prepare arguments for Notification constructor
        int icon = this.getHiddenIcon();
        long when = System.currentTimeMillis();
        String contentTitle = this.getHiddenNotificationTitle(id);
        // For example, app name "Player" with the default empty message gives "Player Hidden: ".
        String contentText = String.format("%s: %s", contentTitle, this.getHiddenNotificationMessage(id));

        // Construct Notification
        Notification notification = new Notification(icon, contentText, when);
        Intent notificationIntent = this.getHiddenNotificationIntent(id);
        if(notificationIntent != null) {
            PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return notification;
    }

    public Animation getShowAnimation(int id) {
        return AnimationUtils.loadAnimation(this, R.anim.show);
    }

    /**
     * Hiding and closing share the R.anim.close animation.
     */
    public Animation getHideAnimation(int id) {
        return AnimationUtils.loadAnimation(this, R.anim.close);
    }

    public Animation getCloseAnimation(int id) {
        return AnimationUtils.loadAnimation(this, R.anim.close);
    }

    /**
     * Returning true cancels show(id). The window is then neither added nor cached, and show
     * returns the window object without changing its visibility.
     */
    public boolean onShow(int id, RSHSFTCHTRSTHC_Window window) {
        return false;
    }

    /**
     * Returning true keeps the window open. close only logs the cancellation.
     */
    public boolean onClose(int id, RSHSFTCHTRSTHC_Window window) {
        return false;
    }

    /**
     * Returning true cancels closeAll completely, including the save it would run first.
     */
    public boolean onCloseAll() {
        return false;
    }

    public void onReceiveData(int id, final int requestCode, Bundle data, final Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> fromCls, int fromId) {
    }

    public boolean onBringToFront(int id, RSHSFTCHTRSTHC_Window window) {
        return false;
    }

    public boolean onFocusChange(int id, RSHSFTCHTRSTHC_Window window, boolean focus) {
        return false;
    }

    public boolean onTouchBody(int id, RSHSFTCHTRSTHC_Window window, View view, MotionEvent event) {
        return false;
    }

    /**
     * Called from onTouchHandleMove on ACTION_UP when a full-size window is narrower than the
     * screen.
     */
    public void onMove(int id, RSHSFTCHTRSTHC_Window window, View view, MotionEvent event) {
    }

    /**
     * Called by onTouchHandleResize after every touch event, including DOWN and UP.
     */
    public void onResize(int id, RSHSFTCHTRSTHC_Window window, View view, MotionEvent event) {
    }

    /**
     * Returning true makes updateViewLayout skip both setLayoutParams and the WindowManager
     * update.
     */
    public boolean onUpdate(int id, RSHSFTCHTRSTHC_Window window, RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams params) {
        return false;
    }

    public boolean onKeyEvent(int id, RSHSFTCHTRSTHC_Window window, KeyEvent event) {
        return false;
    }

    /**
     * Synchronized with close, focus and bringToFront on this service. Returns null inside the
     * grace period or when addView fails.
     */
    public final synchronized RSHSFTCHTRSTHC_Window show(int id) {
        // For example, with gracePeriod 5000 a call at 5800 gives 800, which is not more than
        // 1000, so nothing is shown.
        if (this.gracePeriodOver()) {
            // inFront is updated even when the show is then cancelled or fails.
            this.inFront = id;
            RSHSFTCHTRSTHC_Window mopupWindow = this.getWindow(id);

            if (mopupWindow == null) {
                mopupWindow = new RSHSFTCHTRSTHC_Window(this, id);
            }

            // Visibility codes as used in this class: 1 means shown and 2 means closed.
            // updateViewLayout also treats 0 as not shown.
            if (mopupWindow.visibility == 1) {
                throw new IllegalStateException("Tried to show(" + id
                        + ") a window that is already shown.");
            }

            if (this.onShow(id, mopupWindow)) {
                Log.d(TAG, "Window " + id + " show cancelled by implementation.");
            } else {
                mopupWindow.visibility = 1;

                try {
                    // A failed addView is logged and the window is dropped: it is neither cached
                    // nor shown, so a later show(id) makes it anew.
                    mWindowManager.addView(mopupWindow, mopupWindow.getLayoutParams());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // The window is cached only after addView succeeds, so the cache holds only
                // windows that were attached.
                sWindowCache.putCache(id, this.getClass(), mopupWindow);
                Notification notification = this.getPersistentNotification(id);
                if (notification != null) {
                    // With FLAG_NO_CLEAR the user cannot swipe the
                    // notification away.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    // The first window starts the foreground state. Later windows re-post under
                    // the same NOTIFICATION_ID, so all windows share one notification.
                    if (this.startedForeground) {
                        this.mNotificationManager.notify(NOTIFICATION_ID, notification);
                    } else {
                        this.startForeground(NOTIFICATION_ID, notification);
                        this.startedForeground = true;
                    }
                } else if (!this.startedForeground) {
                    // Reached only when an override returns null before any window has started the
                    // foreground state.
                    throw new RuntimeException("Your StandOutWindow service must" + "provide a persistent notification." + "The notification prevents Android" + "from killing your service in low" + "memory situations.");
                }

                // The result of focus is ignored, so a window that fails to focus is still
                // returned.
                this.focus(id);
                // SaveWindowsTask stores "x,y,w,h,path" under this key. Only field 4, the text
                // file path, is used here.
                String saved = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("_id" + String.valueOf(id), "");

                try {
                    if (!saved.equals("")) {
                        String[] fields = saved.split(",");
                        // A missing file or a short entry throws. The error is logged and the
                        // window keeps its fresh, empty content.
                        String text = getStringFromFile(fields[4]);
                        mopupWindow.setText(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return mopupWindow;
            }
        }

        return null;
    }

    /**
     * Adds "\n" after every line read, so the result ends with a newline even if the file did not.
     * For example, "a\nb" becomes "a\nb\n". Bytes are decoded with the platform default charset.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        is.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        return convertStreamToString(fin);
    }

    /**
     * Does nothing for an id that is not cached or a window already marked closed (2).
     */
    public final synchronized void close(int id) {
        RSHSFTCHTRSTHC_Window window = this.getWindow(id);
        Log.e("avyu", "close");
        if (window != null && window.visibility != 2) {
            if (this.onClose(id, window)) {
                Log.w(TAG, "Window " + id + " close cancelled by implementation.");
            } else {
                // Cancels a per-window notification with id class.hashCode() + id. This id differs
                // from the shared NOTIFICATION_ID.
                this.mNotificationManager.cancel(this.getClass().hashCode() + id);
                // Focus is dropped while the window is still attached, and only then is the view
                // removed and the cache entry deleted.
                this.unfocus(window);
                window.visibility = 2;
                mWindowManager.removeView(window);
                sWindowCache.removeCache(id, this.getClass());
                // When the last window of this class closes, stopForeground(true) also removes the
                // shared notification.
                if (sWindowCache.getCacheSize(this.getClass()) == 0) {
                    this.startedForeground = false;
                    this.stopForeground(true);
                }
            }

        }
    }

    /**
     * Saves on the calling thread, then closes each cached id of this class through close, so each
     * onClose hook can still keep its window.
     */
    public final synchronized void closeAll() {
            Log.e("avyu", "close");
        if (this.onCloseAll()) {
            Log.w(TAG, "Windows close all cancelled by implementation.");
        } else {
            // The save finishes before the windows are closed below, so it finds them all.
            new SaveWindowsTask().run();
            Iterator<Integer> idit = this.getExistingIds().iterator();

            while (idit.hasNext()) {
                int id = idit.next();
                this.close(id);
            }

        }
    }

    /**
     * Sends data with this service's class and fromId as the sender, through the same start intent
     * as the static form.
     */
    public final void sendData(int fromId, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> toCls, int toId, int requestCode, Bundle data) {
        sendData(this, toCls, toId, requestCode, data, this.getClass(), fromId);
    }

    /**
     * Removing and re-adding the view puts the window above the other overlay windows, because the
     * WindowManager stacks the most recently added view on top.
     */
    public final synchronized void bringToFront(int id) {
        RSHSFTCHTRSTHC_Window window = this.getWindow(id);
        if (window == null) {
            throw new IllegalArgumentException("Tried to bringToFront(" + id + ") a null window.");
        }
                    // The params are read before removal so the window comes back at the same size
                    // and position.
                    RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams params = window.getLayoutParams();

                    try {
                        mWindowManager.removeView(window);
                        mWindowManager.addView(window, params);
                        this.inFront = window.id;
                    } catch (Exception e) {
                        // If either call throws, the error is logged, inFront is left unchanged
                        // and the window may stay detached.
                        e.printStackTrace();
                    }

    }

    // Returns true when focusing failed with an exception, false otherwise.
    public final synchronized boolean focus(int id) {
        // Every exception is caught, including the null-window IllegalArgumentException, so
        // callers see true instead of a thrown error. A window with FLAG_WINDOW_FOCUSABLE_DISABLE
        // is skipped but still reports false.
        boolean failed = true;
        try {
            RSHSFTCHTRSTHC_Window window = this.getWindow(id);
            if (window == null) {
                throw new IllegalArgumentException("Tried to focus(" + id + ") a null window.");
            } else if (!RSHSFTCHTRSTHC_Utils.isSet(window.flags, RSHSFTCHTRSTHC_Flags.FLAG_WINDOW_FOCUSABLE_DISABLE)) {
                if (sFocusedWindow != null) {
                    this.unfocus(sFocusedWindow);
                }

                window.onFocus(true);
            }
            failed = false;
        }
        catch(Exception e){
        }
        return failed;
    }

    /**
     * An uncached id gives null, and the overload then throws IllegalArgumentException.
     */
    public final synchronized boolean unfocus(int id) {
        RSHSFTCHTRSTHC_Window window = this.getWindow(id);
        return this.unfocus(window);
    }

    /**
     * Returns one more than the largest cached id of this class, or 0 when there are none. Gaps
     * are not reused: ids {0, 2} give 3.
     */
    public final int getUniqueId() {
        int newId = 0;

        int existingId;
        // The update clause runs after each call to next(), so newId takes the maximum over every
        // id.
        for(Iterator<Integer> ids = this.getExistingIds().iterator(); ids.hasNext(); newId = Math.max(newId, existingId + 1)) {
            existingId = ids.next();
        }

        return newId;
    }

    /**
     * Lookups use this.getClass(), so each subclass sees only its own windows.
     */
    public final boolean isExistingId(int id) {
        return sWindowCache.isCached(id, this.getClass());
    }

    public final Set<Integer> getExistingIds() {
        return sWindowCache.getCacheIds(this.getClass());
    }

    public final RSHSFTCHTRSTHC_Window getWindow(int id) {
        return sWindowCache.getCache(id, this.getClass());
    }

    public final RSHSFTCHTRSTHC_Window getFocusedWindow() {
        return sFocusedWindow;
    }

    public final void setFocusedWindow(RSHSFTCHTRSTHC_Window mopupWindow) {
        sFocusedWindow = mopupWindow;
    }

    public final void setTitle(int id, String title) {
        this.getWindow(id);
    }

    public final void setIcon(int id, int icon) {
        this.getWindow(id);
    }

    /**
     * Strictly more than 1000 ms. gracePeriod starts at 0, so calls pass until the undock logic
     * sets it.
     */
    public boolean gracePeriodOver() {
        return System.currentTimeMillis() - gracePeriod > 1000L;
    }

    /**
     * Drags the window, docks it at the left edge and undocks it when it is dragged away. Every
     * path returns true, and an exception anywhere ends handling of that event silently.
     */
    public boolean onTouchHandleMove(final int id, final RSHSFTCHTRSTHC_Window window, final View view, MotionEvent event) {
        try {
            final StandOutLayoutParams params = window.getLayoutParams();

            // These totals use touchInfo from before this event, so they measure the drag up to
            // the previous event.
            int deltaX = window.touchInfo.lastX - window.touchInfo.firstX;
            int deltaY = window.touchInfo.lastY - window.touchInfo.firstY;

            Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.show);

            final View frame = window.findViewById(R.id.window);

            final ImageView preview = (ImageView) window.findViewById(R.id.preview);

            final FrameLayout body = (FrameLayout) window.findViewById(R.id.body);

            final RelativeLayout player_layout = (RelativeLayout) window.findViewById(R.id.player_layout);

            final RSHSFTCHTRSTHC_VodView videoView = (RSHSFTCHTRSTHC_VodView) window.findViewById(R.id.videoView);

            final LinearLayout playlist_layout = (LinearLayout) window.findViewById(R.id.playlist_layout);

            // The listener is set again on each touch event. A click stops playback, hides the
            // player and shows the playlist.
            window.findViewById(R.id.btnPlaylist).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    player_layout.setVisibility(View.GONE);
                    playlist_layout.setVisibility(View.VISIBLE);
                    body.setBackgroundColor(getResources().getColor(R.color.listView));
                    player_layout.setBackgroundColor(getResources().getColor(R.color.listView));
                }
            });

                // body's tag must hold an Integer drawable resource id. Otherwise this throws and
                // the switch below does not run for the event.
                preview.setImageDrawable(getResources().getDrawable((int) body.getTag()));

            // In the ACTION_UP case, both branches end with break, so
            // an UP never falls into the MOVE code.
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    window.touchInfo.lastX = (int)event.getRawX();
                    window.touchInfo.lastY = (int)event.getRawY();
                    window.touchInfo.firstX = window.touchInfo.lastX;
                    window.touchInfo.firstY = window.touchInfo.lastY;
                    break;
                case MotionEvent.ACTION_UP:
                    // Docking case: a full-size window narrower than the screen that is released
                    // at x <= 0, and not mid-undock, records its size in dockW and dockH and drops
                    // fullSize.
                    if (window.fullSize && window.getWidth() < mWindowManager.getDefaultDisplay().getWidth()) {

                        if (params.x <= 0 && !undocking) {
                            window.dockH = window.getHeight();
                            window.dockW = window.getWidth();
                            window.fullSize = false;
                        }

                        window.touchInfo.moving = false;
                        this.onMove(id, window, view, event);
                        break;
                    } else {
                        if (!window.fullSize) {
                            // A docked window released near the edge snaps to x = 0. For example,
                            // at density 2.0 the limit is 16 px, so x = 10 becomes 0.
                            if (params.x > 0 && params.x <= pxFromDp(8))
                                window.edit().setPosition(0, params.y).commit();
                        }

                        // A release that moved less than threshold (10 by default) on both axes
                        // counts as a tap and raises the window.
                        if (Math.abs(deltaX) < params.threshold && Math.abs(deltaY) < params.threshold) {
                            this.bringToFront(id);
                        }

                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    int dx = (int)event.getRawX() - window.touchInfo.lastX;
                    int dy = (int)event.getRawY() - window.touchInfo.lastY;
                    window.touchInfo.lastX = (int)event.getRawX();
                    window.touchInfo.lastY = (int)event.getRawY();
                    // moving latches once the total drag reaches threshold, so jitter before that
                    // does not move the window.
                    if (window.touchInfo.moving || Math.abs(deltaX) >= params.threshold || Math.abs(deltaY) >= params.threshold) {
                        window.touchInfo.moving = true;
                        // Without FLAG_BODY_MOVE_ENABLE the unchanged position is committed, so
                        // the window stays put.
                        if (!RSHSFTCHTRSTHC_Utils.isSet(window.flags, RSHSFTCHTRSTHC_Flags.FLAG_BODY_MOVE_ENABLE)) {
                            window.edit().setPosition(params.x, params.y).commit();
                        } else {
                            // With more than one pointer the offset is not applied, but the
                            // position is still committed.
                            if (event.getPointerCount() == 1) {
                                params.x += dx;
                                params.y += dy;
                            }

                            window.edit().setPosition(params.x, params.y).commit();
                            if (window.getWidth() < mWindowManager.getDefaultDisplay().getWidth()) {
                                if (params.x > 0 && window.touchEdge && window.fullSize) {
                                    window.touchEdge = false;
                                }

                                // Since pxFromDp(8) is never negative, this test reduces to x <=
                                // 0, the left edge.
                                if (params.x <= pxFromDp(8) && params.x <= 0) {
                                    window.touchEdge = true;
                                } else {
                                    window.touchEdge = false;
                                    // Dragging a docked window away from the edge starts the
                                    // undock: the preview fades out and gracePeriod blocks show()
                                    // for a second.
                                    if (!window.fullSize) {
                                        window.fullSize = true;
                                        undocking = true;
                                        preview.setVisibility(View.GONE);
                                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                                Log.d("FloatingFolder", "Animation started");
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                        Log.d("FloatingFolder", "Animation ended");
                                                        preview.post(new Runnable() {
                                                            public void run() {

                                                                StandOutLayoutParams windowParams = window.getLayoutParams();
                                                                Drawable d = preview.getDrawable();
                                                                preview.setImageDrawable(null);
                                                                // Moves the window up so its restored height is
                                                                // centred on the preview image. For example, dockH
                                                                // 400 and image height 100 give y -= 200 - 50 = 150.
                                                                windowParams.y -= window.dockH / 2 - d.getIntrinsicHeight() / 2;
                                                                windowParams.width = window.dockW;
                                                                windowParams.height = window.dockH;

                                                                    // Restores the saved full size through the normal
                                                                    // update path, so onUpdate can still veto it.
                                                                    updateViewLayout(id, windowParams);
                                                            frame.setVisibility(View.VISIBLE);
                                                            videoView.setVisibility(View.VISIBLE);
                                                            if (player_layout.getVisibility() == View.VISIBLE) {
                                                                videoView.setVisibility(View.VISIBLE);
                                                                videoView.start();
                                                                // Playback restarts only if the player, not the
                                                                // playlist, was showing, and it seeks to
                                                                // RSHSFTCHTRSTHC_Static.duration.
                                                                videoView.seekTo(RSHSFTCHTRSTHC_Static.duration);
                                                            }
                                                            // Resetting gracePeriod here blocks show() for
                                                            // another second after the restore.
                                                            gracePeriod = System.currentTimeMillis();
                                                            frame.startAnimation(anim);

                                                            // undocking is cleared only here, after the posted
                                                            // restore, so an ACTION_UP before this point cannot
                                                            // dock the window again.
                                                            undocking = false;
                                                        }
                                                    });

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                        });
                                        gracePeriod = System.currentTimeMillis();
                                        preview.startAnimation(fadeOut);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            } catch (Exception e) {
            }
            return true;
        }

    /**
     * Truncates toward zero. For example, 8 dp at density 2.625 gives 21 px.
     */
    private int pxFromDp(final float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    class OpenDetailsRunnable implements Runnable {
        OpenDetailsRunnable() {
        }

        public void run() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.popupapp"));
            // FLAG_ACTIVITY_NEW_TASK is what startActivity requires when called from a
            // Service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RSHSFTCHTRSTHC_MultitaskPopup.this.startActivity(intent);
        }
    }

    class OpenDeveloperRunnable implements Runnable {
        OpenDeveloperRunnable() {
        }

        public void run() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RSHSFTCHTRSTHC_MultitaskPopup.this.startActivity(intent);
        }
    }

    /**
     * Resizes the window by dragging and keeps the video view the same size. Every path returns
     * true.
     */
    public boolean onTouchHandleResize(final int id, final RSHSFTCHTRSTHC_Window window, View view, MotionEvent event) {
        RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams params = window.getLayoutParams();
        int dx = 0;
        int dy = 0;
            final RSHSFTCHTRSTHC_VodView videoView = (RSHSFTCHTRSTHC_VodView) window.findViewById(R.id.videoView);

            RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            // The video size is reset to the window size on every event before the deltas are
            // applied.
            videoParams.width = params.width;
            videoParams.height = params.height;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    window.touchInfo.lastX = (int)event.getRawX();
                    window.touchInfo.lastY = (int)event.getRawY();
                    window.touchInfo.firstX = window.touchInfo.lastX;
                    window.touchInfo.firstY = window.touchInfo.lastY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    dx = (int)event.getRawX() - window.touchInfo.lastX;
                    dy = (int)event.getRawY() - window.touchInfo.lastY;
                    params.width += dx;
                    params.height += dy;
                    videoParams.width +=dx;
                    videoParams.height +=dy;
                    // maxWidth is reset on each move to the display width minus 5. maxHeight keeps
                    // whatever the params already hold.
                    params.maxWidth = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth()-5;
                // lastX advances only while the new width lies in [minWidth, maxWidth]. Outside
                // that range the next dx is measured from the older anchor.
                if (params.width >= params.minWidth && params.width <= params.maxWidth) {
                    window.touchInfo.lastX = (int) event.getRawX();
                }

                if (params.height >= params.minHeight && params.height <= params.maxHeight) {
                    window.touchInfo.lastY = (int) event.getRawY();
                }

                    // The new size is committed even when it lies outside the bounds. The video is
                    // then fixed to the same width and height.
                    window.edit().setSize(params.width, params.height).commit();
                    Log.i("Height-Width-Window", params.height + "," + params.width);
                    videoView.setFixedVideoSize(params.width, params.height);
                    Log.i("Height-Width-VideoView", videoView.getHeight() + "," + videoView.getWidth());
                    window.touchInfo.maxed = false;
            }

            this.onResize(id, window, view, event);
        return true;
    }

    /**
     * Returns whatever window.onFocus(false) reports, and throws for a null window.
     */
    public synchronized boolean unfocus(RSHSFTCHTRSTHC_Window window) {
        if (window == null) {
            throw new IllegalArgumentException("Tried to unfocus a null window.");
        } else {
            return window.onFocus(false);
        }
    }

    public void updateViewLayout(int id, StandOutLayoutParams params) {
        RSHSFTCHTRSTHC_Window window = this.getWindow(id);
        // Only a cached window that is shown (visibility neither 0 nor 2) is updated. Otherwise
        // the call does nothing.
        if (window != null && window.visibility != 0 && window.visibility != 2) {
            if (onUpdate(id, window, params)) {
                Log.w(TAG, "Window " + id + " update cancelled by implementation.");
            } else {
                try {

                    window.setLayoutParams(params);
                    // The params are stored on the window before the WindowManager call, so they
                    // stay stored even if that call throws and is logged.
                    mWindowManager.updateViewLayout(window, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * An inner class, so it needs a service instance for getFlags. RIGHT, BOTTOM and CENTER are
     * sentinel values that the six-argument constructor turns into pixel positions.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public static final int AUTO_POSITION = -2147483647;
        public static final int LEFT = 0;
        public static final int TOP = 0;
        public static final int RIGHT = Integer.MAX_VALUE;
        public static final int BOTTOM = Integer.MAX_VALUE;
        public static final int CENTER = Integer.MIN_VALUE;
        public int threshold;
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;

        public StandOutLayoutParams(int id) {
            // Starts at 200 x 200 with the overlay type from RSHSFTCHTRSTHC_StartUp.LAYOUT_FLAG.
            // Not focusable and not touch-modal, so touches outside the window go to the apps
            // below.
            super(200, 200, RSHSFTCHTRSTHC_StartUp.LAYOUT_FLAG, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            int flags = RSHSFTCHTRSTHC_MultitaskPopup.this.getFlags(id);
            this.setFocusFlag(false);
            if (!RSHSFTCHTRSTHC_Utils.isSet(flags, RSHSFTCHTRSTHC_Flags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
                this.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            // x must be set before y, because getY reads this.x.
            this.x = this.getX(id, this.width);
            this.y = this.getY(id, this.height);
            // With TOP | LEFT gravity, x and y are offsets from the screen's top-left corner.
            this.gravity = Gravity.TOP | Gravity.LEFT;
            this.threshold = 10;
            this.minHeight = 0;
            this.minWidth = 0;
            this.maxHeight = Integer.MAX_VALUE;
            this.maxWidth = Integer.MAX_VALUE;
        }

        public StandOutLayoutParams(RSHSFTCHTRSTHC_MultitaskPopup context, int id, int w, int h) {
            this(id);
            // The automatic x and y were already computed with the default 200 width and height,
            // not with w and h.
            this.width = w;
            this.height = h;
        }

        public StandOutLayoutParams(RSHSFTCHTRSTHC_MultitaskPopup context, int id, int w, int h, int x, int y) {
            this(context, id, w, h);
            // AUTO_POSITION keeps the cascaded position from getX and getY.
            if (x != AUTO_POSITION) {
                this.x = x;
            }

            if (y != AUTO_POSITION) {
                this.y = y;
            }

            Display display = RSHSFTCHTRSTHC_MultitaskPopup.mWindowManager.getDefaultDisplay();
            int dw = display.getWidth();
            int dh = display.getHeight();
            // For example, with a display width of 1080 and w 400, RIGHT becomes 680 and CENTER
            // becomes 340. BOTTOM and CENTER resolve the same way for y using the display height.
            if (this.x == RIGHT) {
                this.x = dw - w;
            } else if (this.x == CENTER) {
                this.x = (dw - w) / 2;
            }

            if (this.y == BOTTOM) {
                this.y = dh - h;
            } else if (this.y == CENTER) {
                this.y = (dh - h) / 2;
            }

        }

        public StandOutLayoutParams(RSHSFTCHTRSTHC_MultitaskPopup context, int id, int w, int h, int x, int y, int minWidth, int minHeight) {
            this(context, id, w, h, x, y);
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        public StandOutLayoutParams(RSHSFTCHTRSTHC_MultitaskPopup context, int id, int w, int h, int x, int y, int minWidth, int minHeight, int threshold) {
            this(context, id, w, h, x, y, minWidth, minHeight);
            this.threshold = threshold;
        }

        private int getX(int id, int width) {
            // Cascades new windows across the screen. For example, cache size 1, id 2, display
            // width 1080 and width 200 give 300 % 880 = 300. A window as wide as the display
            // divides by zero.
            return (RSHSFTCHTRSTHC_MultitaskPopup.sWindowCache.size() * 100 + id * 100) % (RSHSFTCHTRSTHC_MultitaskPopup.mWindowManager.getDefaultDisplay().getWidth() - width);
        }

        private int getY(int id, int height) {
            Display display = RSHSFTCHTRSTHC_MultitaskPopup.mWindowManager.getDefaultDisplay();
            // With cache size 1, id 2, x 300, a 1080 x 1920 display and a 200 x 200 window: 40000
            // / 880 = 45, so 100 + 345 = 445, and 445 % 1720 = 445.
            return (RSHSFTCHTRSTHC_MultitaskPopup.sWindowCache.size() * 100 + (this.x + id * 100 * 200 / (display.getWidth() - this.width))) % (display.getHeight() - height);
        }

        public void setFocusFlag(boolean focusable) {
            if (focusable) {
                // XOR toggles the flag, so true clears it only when it is set. Calling it twice
                // with true sets it again.
                this.flags ^= FLAG_NOT_FOCUSABLE;
            } else {
                this.flags |= FLAG_NOT_FOCUSABLE;
            }

        }
    }

    public class DropDownListItem {
        public int icon;
        public String description;
        public Runnable action;

        public DropDownListItem(String description, Runnable action) {
            this.description = description;
            this.action = action;
        }

        /**
         * Returns the description, so list adapters show it as the item text. icon is not set by
         * the constructor.
         */
        public String toString() {
            return this.description;
        }
    }

    /**
     * Used only in the Android O branch of getPersistentNotification.
     */
    public static String NOTIFICATION_CHANNEL_ID = "890990";
    public static String NOTIFICATION_CHANNEL_NAME = "popup";

    /**
     * Shared by the foreground notification for every window, so show re-posts it in place.
     */
    public static int NOTIFICATION_ID = 898;

    /**
     * closeAll() runs it before closing the windows; save() runs it on a thread of its own. For
     * each window with non-empty text, it writes sticky<id>.txt and an "_id<id>" entry that show()
     * later reads back.
     */
    private class SaveWindowsTask implements Runnable {
        private SaveWindowsTask() {
        }

        /**
         * The outer loop runs once and leaves through return after the inner loop. Any exception
         * ends the whole save, so later windows are not written.
         */
        public void run() {
            try {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RSHSFTCHTRSTHC_MultitaskPopup.this.getApplicationContext()).edit();
                File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FloatingStickies/");
                root.mkdirs();
                Iterator<Integer> ids = RSHSFTCHTRSTHC_MultitaskPopup.this.getExistingIds().iterator();

                while(true) {
                    while(ids.hasNext()) {
                        int id = ids.next();
                        String text = RSHSFTCHTRSTHC_MultitaskPopup.this.getWindow(id).getText();
                        String sticky;
                        // Windows with empty text are skipped, so an entry and file from an
                        // earlier save stay in place.
                        if (text.length() > 0) {
                            sticky = "sticky" + id + ".txt";
                            File fl = new File(root, sticky);
                            RSHSFTCHTRSTHC_Window mopupWindow = RSHSFTCHTRSTHC_MultitaskPopup.this.getWindow(id);
                            // The stored value is "x,y,width,height,path". For example,
                            // "250,400,600,338,<path>" for a window that is not docked.
                            int startX = mopupWindow.getLayoutParams().x;
                            // Docked windows store their undocked size instead of the current one
                            if (startX <= 0) {
                                // commit() runs after every putString, so each window's entry is
                                // written before its text file.
                                e.putString("_id" + String.valueOf(id), String.valueOf(startX) + "," + mopupWindow.getLayoutParams().y + "," + mopupWindow.dockW + "," + mopupWindow.dockH + "," + fl.getAbsolutePath()).commit();
                            } else {
                                e.putString("_id" + String.valueOf(id), String.valueOf(startX) + "," + mopupWindow.getLayoutParams().y + "," + mopupWindow.getWidth() + "," + mopupWindow.getHeight() + "," + fl.getAbsolutePath()).commit();
                            }

                            // Overwrites any earlier file and writes the bytes in the platform
                            // default charset, the same charset that convertStreamToString decodes
                            // with.
                            FileOutputStream fOut = new FileOutputStream(fl);
                            fOut.write(text.getBytes());
                            fOut.flush();
                            fOut.close();
                        }
                    }

                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }
}
