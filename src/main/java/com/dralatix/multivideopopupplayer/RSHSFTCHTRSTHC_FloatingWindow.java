/*
 * A floating video player: createAndAttachView looks up a window's views in the given frame, fills
 * a list with the device's videos from the MediaStore and wires up the controls. Picking a list
 * entry, next or prev writes the index, URI, title and duration into static fields of
 * RSHSFTCHTRSTHC_Static, which all windows share, and then calls playVideo. playVideo starts the
 * view and schedules mUpdateTimeTask, which keeps the time labels and seek bar in step. The view
 * fields and videoDetails are reassigned on each createAndAttachView call, so they refer to the
 * most recently built window. getParams restores a saved position and size, and the other
 * overrides supply the title, flags and notification.
 */
package com.dralatix.multivideopopupplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class RSHSFTCHTRSTHC_FloatingWindow extends RSHSFTCHTRSTHC_MultitaskPopup{
	SeekBar musicSeekbar;
	LinearLayout playlistLayout, controllerLayout;
	RelativeLayout playerLayout;
	public boolean playFlag;
	/**
	 * Copy of the selected video's MediaStore duration, set on each list pick, next and prev.
	 */
	int vDuration;
	RSHSFTCHTRSTHC_VodView videoView;
	private RSHSFTCHTRSTHC_Utilities utils;

	TextView leftTime, rightTime;

	Button pauseAndResume;
	ImageView play, next, prev, playlist;
	ListView videoList;
	ArrayList<RSHSFTCHTRSTHC_VideoInfo> videoDetails;

	/**
	 * Built with no Looper argument, so it runs mUpdateTimeTask on the thread that created this
	 * object.
	 */
	private Handler mHandler = new Handler();

	/**
	 * This task reposts itself every 100 ms until its callbacks are removed. It must be removed
	 * while the user drags the seek bar, or it would keep moving the thumb under the finger, and
	 * when its window closes.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Reads the view's own duration and position rather than vDuration, so the labels follow
		// the player after seeks and source changes.
		public void run() {
			long totalDuration = videoView.getDuration();
			long currentDuration = videoView.getCurrentPosition();

			// Displaying Total Duration time
			rightTime.setText(utils.milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			leftTime.setText(utils.milliSecondsToTimer(currentDuration));
			// Updating progress bar
			int progress = utils.getProgressPercentage(currentDuration,
					totalDuration);
			// playVideo sets the bar's maximum to 100, which is the scale this percentage is read
			// against.
			musicSeekbar.setProgress(progress);
			// Run again after 100 milliseconds
			mHandler.postDelayed(this, 100);
		}
	};
	
	@Override
	public String getTitle(int id) {
		// For example, id 3 gives "Window3".
		return "Window" + id;
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		// Replaces the helper used by mUpdateTimeTask with a new instance for this window.
		utils = new RSHSFTCHTRSTHC_Utilities();

		musicSeekbar = (SeekBar) frame.findViewById(R.id.musicSeekbar);
		leftTime = (TextView) frame.findViewById(R.id.left_time);
		rightTime = (TextView) frame.findViewById(R.id.right_time);

		playerLayout = (RelativeLayout) frame.findViewById(R.id.player_layout);
		playlistLayout = (LinearLayout) frame.findViewById(R.id.playlist_layout);
		controllerLayout = (LinearLayout) frame
				.findViewById(R.id.controller_layout);

		videoView = (RSHSFTCHTRSTHC_VodView) frame.findViewById(R.id.videoView);
		play = (ImageView) frame.findViewById(R.id.play_pause);
		next = (ImageView) frame.findViewById(R.id.next_video);
		prev = (ImageView) frame.findViewById(R.id.prev_video);
		videoList = (ListView) frame.findViewById(R.id.videoList);

		// videoList must already be looked up, because initializeList sets its adapter and click
		// listener straight away.
		initializeList();

		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Branches on the view's real playing state rather than playFlag, so the icon
				// shown always matches the player after the toggle.
				if (videoView.isPlaying()) {
					play.setBackgroundResource(R.drawable.play_selector);
					videoView.pause();
				} else {
					play.setBackgroundResource(R.drawable.pause_selector);
					videoView.start();
				}

			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Does nothing at the last entry. With 5 videos, tempIndex 2 moves to 3, while
				// tempIndex 4 stays where it is.
				if (RSHSFTCHTRSTHC_Static.tempIndex != videoDetails
						.size() - 1) {
					RSHSFTCHTRSTHC_VideoInfo videoDetail = videoDetails
							.get(RSHSFTCHTRSTHC_Static.tempIndex + 1);
					RSHSFTCHTRSTHC_Static.tempIndex += 1;

					// Appends the MediaStore row id to the videos content URI; for example, id 42
					// becomes that URI followed by "/42".
					RSHSFTCHTRSTHC_Static.uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							+ "/" + videoDetail.getId();
					RSHSFTCHTRSTHC_Static.title = videoDetail.getTitle();
					RSHSFTCHTRSTHC_Static.duration = videoDetail.getDuration();
					vDuration = RSHSFTCHTRSTHC_Static.duration;
					playVideo(RSHSFTCHTRSTHC_Static.uri);
					play.setBackgroundResource(R.drawable.pause);
				}
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The same steps as next, but stepping back, and it stops at index 0.
				if (RSHSFTCHTRSTHC_Static.tempIndex != 0) {
					RSHSFTCHTRSTHC_VideoInfo videoDetail = videoDetails
							.get(RSHSFTCHTRSTHC_Static.tempIndex - 1);
					RSHSFTCHTRSTHC_Static.tempIndex -= 1;

					RSHSFTCHTRSTHC_Static.uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							+ "/" + videoDetail.getId();
					RSHSFTCHTRSTHC_Static.title = videoDetail.getTitle();
					RSHSFTCHTRSTHC_Static.duration = videoDetail.getDuration();
					vDuration = RSHSFTCHTRSTHC_Static.duration;
					playVideo(RSHSFTCHTRSTHC_Static.uri);
					play.setBackgroundResource(R.drawable.pause);
				}

			}
		});

		// Each touch event flips the controller between GONE and VISIBLE. Returning false leaves
		// the event unconsumed, so the view's own touch handling still runs.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (controllerLayout.getVisibility() == View.GONE)
					controllerLayout.setVisibility(View.VISIBLE);
				else if (controllerLayout.getVisibility() == View.VISIBLE)
					controllerLayout.setVisibility(View.GONE);

				return false;
			}
		});

		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener. The window then falls back from the player to the playlist.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				Toast.makeText(getApplicationContext(),"Unsupported format",Toast.LENGTH_LONG).show();
				videoView.stopPlayback();
				videoView.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);

				playerLayout.setVisibility(View.GONE);
				playlistLayout.setVisibility(View.VISIBLE);

				return true;
			}
		});

		musicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The task is stopped before seeking, so it cannot write a stale position over the
				// thumb. updateProgressBar restarts it afterwards.
				mHandler.removeCallbacks(mUpdateTimeTask);

				int totalDuration = videoView.getDuration();
				// Converts the 0–100 thumb value back to milliseconds against the view's current
				// total duration.
				int currentPosition = utils.progressToTimer(
						seekBar.getProgress(), totalDuration);

				videoView.seekTo(currentPosition);

				// update timer progress again
				updateProgressBar();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// remove message Handler from updating progress bar
				mHandler.removeCallbacks(mUpdateTimeTask);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		// Scales the button sizes from a 1080×1920 reference screen, multiplying before the
		// integer division. On a 720×1280 screen, next and prev get 103*720/1080 = 68 by
		// 93*1280/1920 = 62 px, and play gets 40 by 40 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				103 * getResources().getDisplayMetrics().widthPixels / 1080,
				93 * getResources().getDisplayMetrics().heightPixels / 1920);
		params.gravity = Gravity.CENTER;
		next.setLayoutParams(params);
		prev.setLayoutParams(params);

		params = new LinearLayout.LayoutParams(
				60 * getResources().getDisplayMetrics().widthPixels / 1080,
				60 * getResources().getDisplayMetrics().heightPixels / 1920);
		params.gravity = Gravity.CENTER;
		play.setLayoutParams(params);

	}

	private void initializeList() {
		// Queries every external video with only its id, display name and duration, using no
		// selection and the provider's default order.
		Cursor cursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Video.Media._ID,
						MediaStore.Video.Media.DISPLAY_NAME,
						MediaStore.Video.Media.DURATION }, null, null, null);

		videoDetails = new ArrayList<RSHSFTCHTRSTHC_VideoInfo>();
		// Each row becomes one list entry in cursor order, so a list position equals an index into
		// videoDetails and RSHSFTCHTRSTHC_Static.tempIndex.
		while (cursor.moveToNext()) {
			videoDetails.add(new RSHSFTCHTRSTHC_VideoInfo(cursor.getInt(cursor
					.getColumnIndex(MediaStore.Video.Media._ID)), cursor
					.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)),
					cursor.getInt(cursor
							.getColumnIndex(MediaStore.Video.Media.DURATION))));
		}
		cursor.close();
		Log.e("list", videoDetails.toString());
		videoList.setAdapter(new MyArrayAdapter(getApplicationContext(),
				R.layout.rshsftchtrsthc_videolist, videoDetails));
		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long lid) {
				RSHSFTCHTRSTHC_VideoInfo videoDetail = videoDetails.get(position);
				// Storing the position here gives next and prev their starting point.
				RSHSFTCHTRSTHC_Static.tempIndex = position;

				RSHSFTCHTRSTHC_Static.uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						+ "/" + videoDetail.getId();
				RSHSFTCHTRSTHC_Static.title = videoDetail.getTitle();
				RSHSFTCHTRSTHC_Static.duration = videoDetail.getDuration();

				// Switches the window from the list to the player before playback starts.
				playerLayout.setVisibility(View.VISIBLE);
				playlistLayout.setVisibility(View.GONE);
				vDuration = RSHSFTCHTRSTHC_Static.duration;

				Log.i("mvp","Player Activity Started, obtaining media player...");
				playVideo(RSHSFTCHTRSTHC_Static.uri);
			}
		});
	}

	/**
	 * Stops any playing source, loads the new URI and starts it. It then resets the bar to 0 of
	 * 100 and schedules the first tick of the update task. The completion listener is set again on
	 * each call; it only clears playFlag and restores the play icon.
	 */
	private void playVideo(String path) {	
		Uri u = Uri.parse(path);
		
		if(videoView.isPlaying())
			videoView.stopPlayback();
		
		videoView.setVideoURI(u);
		videoView.start();
			
		musicSeekbar.setProgress(0);
		musicSeekbar.setMax(100);

		updateProgressBar();

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer arg0) {
				playFlag = false;
				play.setBackgroundResource(R.drawable.play_selector);
			}
		});

	}

	public void updateProgressBar() {
		// The first tick comes 100 ms later; after that, the task reposts itself.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Inflates the row layout into a new RelativeLayout wrapper when there is nothing to recycle.
	 * A recycled convertView is cast back to RelativeLayout, which holds because every row this
	 * adapter returns is built that way.
	 */
	private class MyArrayAdapter extends ArrayAdapter<RSHSFTCHTRSTHC_VideoInfo> {

		int layout;
		public MyArrayAdapter(Context context, int w, List<RSHSFTCHTRSTHC_VideoInfo> objects) {
			super(context, w, objects);
			layout = w;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout playable = null;
			// Reads from the outer videoDetails, the same list that was passed to the constructor.
			RSHSFTCHTRSTHC_VideoInfo videoDetail = videoDetails.get(position);

			if (convertView == null) {
				playable = new RelativeLayout(getContext());
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(layout, playable, true);
			} else
				playable = (RelativeLayout) convertView;

			TextView title = (TextView) playable.findViewById(R.id.title);

			// Title
			title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					25) });
			title.setText(videoDetail.getTitle());

			notifyDataSetChanged();
			return playable;
		}
	}
	
	@Override
	public StandOutLayoutParams getParams(int id, RSHSFTCHTRSTHC_Window window) {
		// Saved geometry is stored under "_id"+id as "x,y,width,height". The empty default means
		// nothing is saved, and the method goes straight to the default size.
		String value=PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("_id"+id,"");
		try{
		if(!value.equals("")){
			int x=Integer.parseInt(value.split(",")[0]);
			int y=Integer.parseInt(value.split(",")[1]);
			int width=Integer.parseInt(value.split(",")[2]);
			int height=Integer.parseInt(value.split(",")[3]);
			
			// The size is clamped to at least 230×180 dp. At density 2.0, a saved "10,20,300,150"
			// gives 460×360 px at (10,20).
			width=Math.max((int) pxFromDp(230), width);
			height=Math.max((int) pxFromDp(180), height);
			
			return new StandOutLayoutParams(this, id, width, height, x, y,
					(int) pxFromDp(230), (int) pxFromDp(180));
		}
		}catch(Exception e){e.printStackTrace();}
		
		// The default is 260×210 dp, with Integer.MIN_VALUE passed for both x and y.
		return new StandOutLayoutParams(this, id,
				(int) pxFromDp(260), (int) pxFromDp(210),
				Integer.MIN_VALUE, Integer.MIN_VALUE,
				(int) pxFromDp(260), (int) pxFromDp(210));
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public Notification getPersistentNotification(int id) {
		NotificationCompat.Builder n = null;
		Notification notification;

		int icon = getHiddenIcon();

		Context c = getApplicationContext();

		// Define Notification's message and Intent
		Intent notificationIntent = getPersistentNotificationIntent(id);
		PendingIntent contentIntent = null;
		
		// The content intent is the close-all service intent, so tapping the notification starts
		// that service. FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across
		// calls.
		if (notificationIntent != null) {
			contentIntent = PendingIntent.getService(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// From Android O on, a notification needs a channel. createNotificationChannel with an
		// existing id leaves that channel in place, so calling it on each build is harmless. Older
		// versions use the hidden icon instead of the play drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
					importance);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.createNotificationChannel(notificationChannel);
			n = new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setSmallIcon(R.drawable.play)
					.setContentIntent(contentIntent).setContentText("popup");
			notification = n.build();
		} else {
			n = new NotificationCompat.Builder(c)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setSmallIcon(icon).setContentIntent(contentIntent)
					.setContentText("popup");
			notification = n.build();
		}
		return notification;
	}

	@Override
	public boolean onFocusChange(int id, RSHSFTCHTRSTHC_Window window, boolean focus) {
		return false;
	}

	@Override
	public boolean onClose(int id, RSHSFTCHTRSTHC_Window window) {
		// The update task reads the views of the last window made; it stops when that one closes.
		if (window.findViewById(R.id.videoView) == videoView)
			mHandler.removeCallbacks(mUpdateTimeTask);
		return false;
	}

	@Override
	public int getFlags(int id) {
		return RSHSFTCHTRSTHC_Flags.FLAG_DECORATION_SYSTEM
				| RSHSFTCHTRSTHC_Flags.FLAG_BODY_MOVE_ENABLE
				| RSHSFTCHTRSTHC_Flags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| RSHSFTCHTRSTHC_Flags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP;
	}

	@Override
	public String getPersistentNotificationTitle(int id) {
		return getAppName();
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Click to Exit!";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		return RSHSFTCHTRSTHC_MultitaskPopup.getCloseAllIntent(this,getClass());
	}

	@Override
	public boolean onKeyEvent(int id, RSHSFTCHTRSTHC_Window window, KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_UP){
			event.getKeyCode();
		}
		
		
		return false;
	}

	/**
	 * Relies on the static density held by the main activity; at 2.0, 230 dp becomes 460 px.
	 */
	private float pxFromDp(float dp) {
		return dp * RSHSFTCHTRSTHC_MainActivity.density;
	}

	@Override
	public int getAppIcon() {
		return R.drawable.icon_48;
	}

	@Override
	public String getAppName() {
		return "Floating V-Player";
	}
	
	@Override
	public Runnable getAddRunnable(int id) {
		// Each run opens another window of this class under a fresh id from getUniqueId.
		return new Runnable(){
			@Override
			public void run() {
				show(getApplicationContext(), RSHSFTCHTRSTHC_FloatingWindow.class, getUniqueId());
			}
		};
	}
}
