/*
 * Builds one floating window from the shared layout and sends every gesture on it to the owning
 * RSHSFTCHTRSTHC_MultitaskPopup service. Touches on the title bar, on the body when enabled, and
 * on the playlist button go to onTouchHandleMove; the corner goes to onTouchHandleResize; keys go
 * to onKeyEvent. Flags and params are read from the service before inflating, so decorations and
 * body dragging are fixed at creation. A touch down focuses the window and may raise it, and a
 * touch outside unfocuses it. Geometry changes go through Editor or onFocus, and both hand the
 * params back to the service's updateViewLayout.
 */
package com.dralatix.multivideopopupplayer;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One popup window: a title bar, the body that the service fills in createAndAttachView, a
 * preview used while undocking, and a resize handle. The title bar and the handle show only
 * with FLAG_DECORATION_SYSTEM.
 */
public class RSHSFTCHTRSTHC_Window extends FrameLayout {
    /**
     * The id the service knows this window by; every callback to the service passes it back.
     */
    public int id;
    /** 1 while shown, 2 once closed, 0 before the first show. */
    public int visibility;
    /**
     * Copied from getFlags(id) in the constructor and tested with isSet against the
     * RSHSFTCHTRSTHC_Flags bits.
     */
    public int flags;
    /**
     * State the move and resize handlers keep between the touch events of one gesture.
     */
    public TouchInfo touchInfo = new TouchInfo();
    /** False while the window is docked at the left edge. */
    public boolean fullSize = true;
    /** The size kept at docking, restored at undocking. */
    public int dockW, dockH;
    public boolean touchEdge;

    /**
     * The owning service, which is also the Context the window was created with.
     */
    private final RSHSFTCHTRSTHC_MultitaskPopup mContext;
    private final TextView title;

    public RSHSFTCHTRSTHC_Window(final RSHSFTCHTRSTHC_MultitaskPopup context, final int id) {
        super(context);
        mContext = context;
        this.id = id;
        // Read before the layout is inflated, because the decoration check below depends on it.
        flags = context.getFlags(id);
        // The service must supply StandOutLayoutParams, since getLayoutParams casts to that type.
        setLayoutParams(context.getParams(id, this));
        // Touches outside the window arrive as ACTION_OUTSIDE, which unfocuses it.
        getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Inflated with attachToRoot true, so the layout's views become children of this
        // FrameLayout and the findViewById calls below can reach them.
        context.mLayoutInflater.inflate(R.layout.rshsftchtrsthc_window, this, true);

        View titlebar = findViewById(R.id.titlebar);
        View corner = findViewById(R.id.corner);
        // GONE views receive no touches, so the move and resize listeners set on these two views
        // below stay idle.
        if (!RSHSFTCHTRSTHC_Utils.isSet(flags, RSHSFTCHTRSTHC_Flags.FLAG_DECORATION_SYSTEM)) {
            titlebar.setVisibility(GONE);
            corner.setVisibility(GONE);
        }
        ((ImageView) findViewById(R.id.icon)).setImageResource(context.getIcon(id));
        title = (TextView) findViewById(R.id.windowTitle);
        title.setText(context.getTitle(id));

        // One listener is shared by the title bar and, with FLAG_BODY_MOVE_ENABLE, the body, so
        // both drag the window the same way; the handler's result decides whether the touch is
        // consumed.
        OnTouchListener move = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mContext.onTouchHandleMove(id, RSHSFTCHTRSTHC_Window.this, v, event);
            }
        };
        titlebar.setOnTouchListener(move);
        // The move handler sets btnPlaylist's click listener, so the button hands it each touch
        // first and then handles the touch itself: the first tap already clicks.
        findViewById(R.id.btnPlaylist).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mContext.onTouchHandleMove(id, RSHSFTCHTRSTHC_Window.this, v, event);
                return false;
            }
        });
        corner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The corner follows the finger from its first move; no threshold applies here. A
                // drag ending 30, 20 px from the start grows the params by 30 and 20.
                return mContext.onTouchHandleResize(id, RSHSFTCHTRSTHC_Window.this, v, event);
            }
        });
        findViewById(R.id.add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service may return null, in which case the button does nothing.
                Runnable add = mContext.getAddRunnable(id);
                if (add != null) {
                    add.run();
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls the static close with the service's own class, which starts the
                // service with a close request instead of removing the window at once. The window
                // is gone only after that intent is handled.
                RSHSFTCHTRSTHC_MultitaskPopup.close(mContext, mContext.getClass(), id);
            }
        });

        FrameLayout body = (FrameLayout) findViewById(R.id.body);
        // The move handler shows this drawable in the preview.
        body.setTag(context.getIcon(id));
        // Only with FLAG_BODY_MOVE_ENABLE does the body take the move listener; otherwise body
        // touches reach only its children.
        if (RSHSFTCHTRSTHC_Utils.isSet(flags, RSHSFTCHTRSTHC_Flags.FLAG_BODY_MOVE_ENABLE)) {
            body.setOnTouchListener(move);
        }
        // Called last, so the service fills a body whose tag and listener are already set.
        context.createAndAttachView(id, body);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives only because the constructor set FLAG_WATCH_OUTSIDE_TOUCH.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            mContext.unfocus(this);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Every touch down focuses first, so the focus change happens before the touch reaches
            // any child view.
            mContext.focus(id);
            // Re-adding the front window would only detach its video surface.
            if (RSHSFTCHTRSTHC_Utils.isSet(flags, RSHSFTCHTRSTHC_Flags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP)
                    && RSHSFTCHTRSTHC_MultitaskPopup.inFront != id) {
                mContext.bringToFront(id);
            }
        }
        // Always passed on, so children still get the touch after focusing and raising.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The service sees each key first; the normal view dispatch runs only if the service
        // returns false.
        return mContext.onKeyEvent(id, this, event) || super.dispatchKeyEvent(event);
    }

    /**
     * Gives or takes the focus, unless FLAG_WINDOW_FOCUSABLE_DISABLE is set or onFocusChange
     * cancels it. Returns whether the focus changed.
     */
    public boolean onFocus(boolean focus) {
        // There are three ways out without a change: the window refuses focus, it already has (or
        // already lacks) the focus asked for, or onFocusChange returns true to cancel. Because the
        // hook is checked last, it only hears real changes. Asking for focus while
        // getFocusedWindow() is already this makes focus == true and returns false.
        if (RSHSFTCHTRSTHC_Utils.isSet(flags, RSHSFTCHTRSTHC_Flags.FLAG_WINDOW_FOCUSABLE_DISABLE)
                || focus == (mContext.getFocusedWindow() == this)
                || mContext.onFocusChange(id, this, focus)) {
            return false;
        }
        // The service's record is set before the params change, so getFocusedWindow already gives
        // the new state while updateViewLayout runs.
        mContext.setFocusedWindow(focus ? this : null);
        RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams params = getLayoutParams();
        // Changing the flag does nothing on screen by itself; updateViewLayout pushes the edited
        // params to the window manager. The tests read the result as FLAG_NOT_FOCUSABLE being
        // cleared on the focused window only.
        params.setFocusFlag(focus);
        mContext.updateViewLayout(id, params);
        return true;
    }

    @Override
    public RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams getLayoutParams() {
        // Narrows the type so callers reach StandOutLayoutParams fields without a cast; it throws
        // ClassCastException if other params were ever set.
        return (RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams) super.getLayoutParams();
    }

    /** The title bar's text, saved with the window's geometry. */
    public String getText() {
        return title.getText().toString();
    }

    public void setText(String text) {
        title.setText(text);
    }

    /**
     * Each call makes a new Editor bound to the window's current params object.
     */
    public Editor edit() {
        return new Editor();
    }

    /** Changes the window's params; commit() applies them through the service. */
    public class Editor {
        /**
         * This is the same params object the window holds, not a copy, so each setter changes the
         * live params at once; commit only tells the window manager.
         */
        private final RSHSFTCHTRSTHC_MultitaskPopup.StandOutLayoutParams params = getLayoutParams();

        /**
         * Returns this so calls can be chained, ending in commit.
         */
        public Editor setPosition(int x, int y) {
            params.x = x;
            params.y = y;
            return this;
        }

        /** Keeps the size within the params' minimum and maximum. */
        public Editor setSize(int width, int height) {
            // Clamps to the minimum first, then to the maximum. With minWidth 460 and maxWidth
            // 1080, 5000 becomes 1080 and 100 becomes 460. If the minimum exceeded the maximum,
            // the maximum would win.
            params.width = Math.min(Math.max(width, params.minWidth), params.maxWidth);
            params.height = Math.min(Math.max(height, params.minHeight), params.maxHeight);
            return this;
        }

        public void commit() {
            // Without this call the new values stay unseen until some other update pushes the
            // params.
            mContext.updateViewLayout(id, params);
        }
    }

    /** Where the current gesture started and where it last was. */
    public static class TouchInfo {
        public int firstX, firstY, lastX, lastY;
        public boolean moving, maxed;
    }
}
