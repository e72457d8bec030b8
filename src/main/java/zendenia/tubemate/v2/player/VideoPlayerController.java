/*
 * Drives a media player's on-screen controls: it builds the control overlay and a separate video
 * surface, binds to a MediaPlayerManager as its state and progress listener, and switches between
 * an audio layout and a fullscreen video layout. Playback requests go through playPlaylist, which
 * posts to the handler, picks audio or video from the source value, and for video may wait for
 * SurfaceCallback before starting. A single handler runs all UI work, including a replaceable
 * auto-hide runnable, and the released flag makes every posted task and listener stop once release
 * has run. setMediaPlayer must come before playback calls, since they use mediaPlayer directly.
 */
package zendenia.tubemate.v2.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;
import com.valrolin.util.StringUtils;
import com.valrolin.util.ViewUtils;
import com.valrolin.ui.VerticalSeekBar;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

import f.a.g;
import f.a.h;

import java.util.ArrayList;

public class VideoPlayerController implements OnClickListener, OnLongClickListener, OnTouchListener,
		MediaPlayerManager.ProgressListener, MediaPlayerListener {

	/**
	 * True while playerView is attached to overlayContainer as visible controls; set by
	 * showControls and showPlayer, cleared by the hide paths and exitFullscreen.
	 */
	public boolean controlsVisible;
	private View playerLayout;
	private View controlLayout;
	private View headerLayout;
	private TextView titleView;
	private TextView descriptionView;
	private ImageView albumArtView;
	private ImageView pauseButton;
	private SurfaceView surfaceView;

	private LinearLayout buttonLayer;
	private ImageView playButton;
	private ImageView nextButton;
	private ImageView prevButton;
	private ImageView listButton;
	private ImageView repeatButton;
	private ImageView shuffleButton;
	private ImageView muteButton;
	private VerticalSeekBar volumeBar;

	private SeekBar seekBar;
	private TextView durationView;
	private TextView positionView;
	private View bufferingView;
	private ImageView lockButton;
	/**
	 * One listener serves both the position seek bar and the volume bar; it tells them apart by
	 * object identity.
	 */
	private ProgressSeekListener seekListener = new ProgressSeekListener();

	/**
	 * Becomes true only when setFullscreen(1) attaches videoLayout to a hidden rootView, and false
	 * again in exitFullscreen.
	 */
	public boolean fullscreen = false;
	/**
	 * Set by playPlaylist and cleared by scheduleRelease, whose delayed teardown runs only if no
	 * new playback was requested within its 10-second wait.
	 */
	public boolean playbackRequested = false;
	/**
	 * Persisted under "l.pld", default true; while true, video playback forces landscape
	 * orientation.
	 */
	private boolean landscapeLocked;
	/**
	 * Always 0, 1 or 2, used as an index into repeatIcons and persisted under "l.p.rep".
	 */
	private int repeatMode;
	/**
	 * Read from the inflated layout so showPlayer can put the title's left padding back.
	 */
	private int titlePaddingLeft;
	private boolean shuffling;
	/**
	 * True when the device reports no hardware back key; it gates the navigation-bar padding in
	 * playPlaylist, onConfigurationChanged and the STATE_NONE handling.
	 */
	private boolean hasSoftKeys = !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	/**
	 * Playlist and index held while video waits for a surface; SurfaceCallback passes them to
	 * setPlaylist once a holder arrives.
	 */
	private Playlist pendingPlaylist;
	private int pendingIndex;

	/**
	 * Stores references only; views are built lazily by createPlayerView. The no-argument Handler
	 * binds to the calling thread's looper, so every runnable posted later runs on that thread.
	 */
	@SuppressLint("InlinedApi")
	public VideoPlayerController(Activity activity, PlayerControlListener listener, ViewGroup rootView, ViewGroup overlayContainer) {
		this.activity = activity;
		this.controlListener = listener;
		this.handler = new Handler();
		this.rootView = rootView;
		this.overlayContainer = overlayContainer;
	}

	/**
	 * Ordered to match repeatMode values 0, 1 and 2.
	 */
	protected final int[] repeatIcons = {R.drawable.ic_media_repeat_off,
			R.drawable.ic_media_repeat_all, R.drawable.ic_media_repeat_one};
	private RelativeLayout videoLayout;
	private SurfaceHolder surfaceHolder;
	private SurfaceCallback surfaceCallback = new SurfaceCallback();
	private RelativeLayout videoAreaLayout;
	private View playerView;
	private VolumeObserver volumeObserver;
	private Activity activity;
	public ViewGroup rootView;
	public ViewGroup overlayContainer;
	/**
	 * Stays -1 until a landscape-locked video start records the current orientation for
	 * exitFullscreen to restore.
	 */
	private int savedOrientation = -1;
	public MediaPlayerManager mediaPlayer;
	/**
	 * Once true, posted runnables, clicks and session callbacks return without touching views.
	 */
	public boolean released = false;
	private Handler handler;
	private PlayerControlListener controlListener;
	/**
	 * The most recently scheduled hide; older runnables compare themselves to it and do nothing if
	 * replaced.
	 */
	private Runnable hideRunnable;
	/**
	 * Non-null only while the guide built in playPlaylist is up; dismissGuide, onTouch and
	 * hidePlayer clear it.
	 */
	private h guideHelper;
	private boolean guideShown;



	/**
	 * Inflates with a null parent so playerView can be added to and removed from overlayContainer
	 * repeatedly. Runs lazily from showControls, setMediaPlayer and setFullscreen whenever
	 * playerView is null, including after releasePlayerView.
	 */
	public void createPlayerView() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		playerView = inflater.inflate(R.layout.main_player, null);

		playerLayout = playerView.findViewById(R.id.player_layout);
		controlLayout = playerView.findViewById(R.id.player_control_layout);
		seekBar = (SeekBar)playerView.findViewById(R.id.player_seekbar);
		seekBar.setOnSeekBarChangeListener(seekListener);
		buttonLayer = (LinearLayout)playerView.findViewById(R.id.player_button_layer);
		playButton = (ImageView)playerView.findViewById(R.id.player_play);
		nextButton = (ImageView)playerView.findViewById(R.id.player_next);
		prevButton = (ImageView)playerView.findViewById(R.id.player_prev);
		listButton = (ImageView)playerView.findViewById(R.id.player_list);
		repeatButton = (ImageView)playerView.findViewById(R.id.player_repeat);
		shuffleButton = (ImageView)playerView.findViewById(R.id.player_shuffle);
		headerLayout = playerView.findViewById(R.id.player_header_layout);
		titleView = (TextView)playerView.findViewById(R.id.player_title);
		titlePaddingLeft = titleView.getPaddingLeft();
		descriptionView = (TextView)playerView.findViewById(R.id.player_description);
		albumArtView = (ImageView)playerView.findViewById(R.id.main_player_albumart);
		durationView = (TextView)playerView.findViewById(R.id.player_duration);
		positionView = (TextView)playerView.findViewById(R.id.player_position);
		videoAreaLayout = (RelativeLayout)playerView.findViewById(R.id.player_videoarea_layout);
		lockButton = (ImageView)playerView.findViewById(R.id.player_screen_lock);
		muteButton = (ImageView)playerView.findViewById(R.id.player_mute);
		volumeBar = (VerticalSeekBar)playerView.findViewById(R.id.player_volume);
		volumeBar.setOnSeekBarChangeListener(seekListener);

		// VolumeObserver's constructor sets muteButton's icon, so it must run after muteButton is
		// found above.
		volumeObserver = new VolumeObserver();
		volumeObserver.register();

		// The same array is used in releasePlayerView to detach these listeners.
		for(View v: new View[] {playButton, nextButton, prevButton, repeatButton, shuffleButton,
				listButton, titleView, lockButton, playerView, muteButton}) {
			v.setOnClickListener(this);
		}
		// Long click starts the repeating seek thread in onLongClick; the touch listener stops it
		// on ACTION_UP or ACTION_CANCEL.
		nextButton.setOnLongClickListener(this);
		prevButton.setOnLongClickListener(this);
		nextButton.setOnTouchListener(this);
		prevButton.setOnTouchListener(this);
		// The activity must implement OnTouchListener, or this cast throws ClassCastException.
		titleView.setOnTouchListener((OnTouchListener)activity);

		// The stored value indexes repeatIcons directly, so it must stay within 0 to 2.
		repeatMode = PrefsHelper.currentInstance().getInt("l.p.rep", 0);
		repeatButton.setImageResource(repeatIcons[repeatMode]);

		// Touch listener for root view and videoarea
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!released && event.getAction() == MotionEvent.ACTION_DOWN) {
					if(overlayContainer.getChildCount() == 0) {
						showControls();
					} else {
						scheduleHide(0);
					}
				}
				return true;
			}
		};
		rootView.setOnTouchListener(touchListener);
		videoAreaLayout.setOnTouchListener(touchListener);

		// Load state from prefs
		guideShown = PrefsHelper.currentInstance().getBoolean("l.guide.media", false);
		landscapeLocked = PrefsHelper.currentInstance().getBoolean("l.pld", true);
		// When locked, the icon from the layout is kept; only the unlocked state swaps it.
		if(!landscapeLocked) lockButton.setImageResource(R.drawable.ic_screen_rotate);
	}

	/**
	 * Detaches every listener before dropping references, so the views no longer point at this
	 * controller. The null check makes repeated calls do nothing; createPlayerView can rebuild
	 * everything later.
	 */
	private void releasePlayerView() {
		if(playerView != null) {
			nextButton.setOnLongClickListener(null);
			prevButton.setOnLongClickListener(null);
			nextButton.setOnTouchListener(null);
			prevButton.setOnTouchListener(null);
			titleView.setOnTouchListener(null);
			for(View v: new View[] {playButton, nextButton, prevButton, repeatButton, shuffleButton,
					listButton, titleView, lockButton, playerView, muteButton}) {
				v.setOnClickListener(null);
			}
			volumeObserver.unregister();
			volumeObserver = null;

			playerLayout = null;
			controlLayout = null;
			seekBar.setOnSeekBarChangeListener(null);
			seekBar = null;
			buttonLayer = null;
			playButton = null;
			nextButton = null;
			prevButton = null;
			listButton = null;
			repeatButton = null;
			shuffleButton = null;
			headerLayout = null;
			titleView = null;
			descriptionView = null;
			albumArtView = null;
			durationView = null;
			positionView = null;
			videoAreaLayout = null;
			lockButton = null;
			muteButton = null;
			volumeBar.setOnSeekBarChangeListener(null);
			volumeBar = null;
			playerView = null;
		}
	}

	/**
	 * Built separately from the controls; setFullscreen adds videoLayout to rootView only when
	 * entering video mode.
	 */
	private void createVideoView() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		videoLayout = (RelativeLayout) inflater.inflate(R.layout.main_videoview, null);
		surfaceView = (SurfaceView)videoLayout.findViewById(R.id.main_videoview_surface);
		bufferingView = videoLayout.findViewById(R.id.video_view_progress_bar);
		pauseButton = (ImageView)videoLayout.findViewById(R.id.video_view_pause);
		pauseButton.setOnClickListener(this);
		surfaceHolder = surfaceView.getHolder();
	}

	/**
	 * Guarded like releasePlayerView, so a second call does nothing; createVideoView rebuilds it
	 * on demand.
	 */
	private void releaseVideoView() {
		if(videoLayout != null) {
			surfaceHolder = null;
			pauseButton.setOnClickListener(null);
			pauseButton = null;
			bufferingView = null;
			surfaceView = null;
			videoLayout = null;
		}
	}

	/**
	 * Applies the immersive flags, then attaches the overlay only if nothing is already in it,
	 * creating the views on first use, and schedules an auto-hide after 4000 ms.
	 */
	private void showControls() {
		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		if(overlayContainer.getChildCount() == 0) {
			if(playerView == null) createPlayerView();
			try {
				overlayContainer.addView(playerView);
				controlsVisible = true;
				scheduleHide(4000);

				// Posted so the volume bar is filled after the overlay has been attached.
				handler.post(new Runnable() {
					@Override
					public void run() {
						volumeBar.setProgress(volumeObserver.currentVolumePercent());
					}
				});

			} catch (Exception e) {
				// If attaching fails, the view is removed again and controls are counted as
				// hidden, so a later touch can try again.
				overlayContainer.removeView(playerView);
				controlsVisible = false;
			}
		}
	}

	/**
	 * Terminal: detaches from the manager first, clears seeking so a running seek thread stops,
	 * then frees views and nulls activity, handler and containers. Later calls that use those
	 * fields without checking released would hit null.
	 */
	public void release() {
		released = true;
		seeking = false;
		if(mediaPlayer != null) {
			mediaPlayer.removeListener(this);
			mediaPlayer.progressListener = null;
			if(mediaPlayer.surfaceHolder != null) {
				mediaPlayer.surfaceHolder.removeCallback(surfaceCallback);
				mediaPlayer.surfaceHolder = null;
			}
			mediaPlayer.close();
			mediaPlayer = null;
		}

		controlsVisible = false;
		releasePlayerView();
		releaseVideoView();

		surfaceCallback = null;
		activity = null;
		controlListener = null;
		handler = null;
		rootView = null;
		overlayContainer = null;
	}

	/**
	 * Persists "l.guide.media" as true, so the guide in playPlaylist is not built again on later
	 * runs.
	 */
	private void dismissGuide() {
		guideHelper.b();
		guideHelper = null;
		guideShown = true;
		PrefsHelper.currentInstance().getEditor().putBoolean("l.guide.media", true).commit();
	}

	/**
	  *  ENQUEUEING
	  **/

	public void enqueueItem(int listId, DownloadItem entry) {
		// listId is compared with the active playlist's position field, the same field
		// playPlaylist later reads as its source. mediaPlayer must already be set. Example:
		// currentIndex 2 and size 5 inserts at 3; with size 3, index 3 is past the end, so the
		// entry is appended instead.
		QueueEntry queueEntry = new QueueEntry(entry);
		Playlist playlist; int position;

		if(mediaPlayer.playlist.position == listId) {
			playlist = mediaPlayer.playlist;
			// If item exists in the list, play it. If not...
			// We insert it after currently playing item.
			position = playlist.indexOf(queueEntry);
			if(position == -1) {
				position = mediaPlayer.currentIndex+1;
				if(mediaPlayer.playlist.size() > position) {
					mediaPlayer.playlist.insertItem(position, queueEntry);
				} else {
					mediaPlayer.playlist.addItem(queueEntry);
				}
			}
		} else {
			// A different list id replaces the queue with a one-item playlist starting at 0.
			playlist = new Playlist(null, listId);
			position = 0;
			playlist.addItem(new QueueEntry(entry));
		}
		playPlaylist(playlist, position, -1);
	}

	/**
	 * mediaPlayer must already be set; in the active-list branch, entries must be non-empty
	 * because get(0) is called below.
	 */
	public void enqueueItems(int listId, ArrayList<VideoInfo> entries, int formatCode) {
		Playlist playlist; int position;

		if(mediaPlayer.playlist.position == listId) {
			// If playlist is already active, items are added after the currently playing item.
			playlist = mediaPlayer.playlist;
			// Trace with reference 2: new entries A and B land at 3 and 4. If A already sits at 0,
			// removing it moves the current item to 1, so reference drops to 1 and then rises to
			// 2, placing A right after the current item.
			int reference = mediaPlayer.currentIndex;

			for(VideoInfo entry: entries) {
				int at = playlist.indexOf(new QueueEntry(entry, formatCode));
				// The at <= reference test is only checked when removeItem reports a removal.
				if(playlist.removeItem(new QueueEntry(entry, formatCode)) && at <= reference) reference--;
				reference ++;
				playlist.insertItem(reference, new QueueEntry(entry, formatCode));
			}
			// Playback starts at the first given entry, wherever it ended up after the reordering
			// above.
			position = playlist.indexOf(new QueueEntry(entries.get(0), formatCode));
		} else {
			playlist = new Playlist(null, listId);
			position = 0;
			for(VideoInfo entry: entries) {
				playlist.addItem(new QueueEntry(entry, formatCode));
			}
		}
		playPlaylist(playlist, position, -1);
	}

	/**
	 * All work is posted to the handler, so this can be called from any thread. startIndex -1
	 * means the playlist's own position field chooses the source. Source 0 plays at once as audio.
	 * Any other value takes the video path, though setFullscreen enters video mode only for 1.
	 */
	public void playPlaylist(final Playlist playlist, final int index, final int startIndex) {
		playbackRequested = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				int source = startIndex == -1 ? playlist.position : startIndex;
				// Checked inside the posted task, since release may run between posting and
				// execution.
				if(released || mediaPlayer == null) return;
				setFullscreen(source);

				if(source == 0) { // Audio
					mediaPlayer.setPlaylist(playlist, index, source);
				} else { // Video
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						rootView.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
										View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
										View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
										View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
										View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						);
					if (hasSoftKeys && landscapeLocked) applyVideoPadding();
					videoAreaLayout.setVisibility(View.VISIBLE);
					// The current orientation is saved before landscape is forced, so
					// exitFullscreen can restore it.
					if (landscapeLocked) {
						savedOrientation = activity.getResources().getConfiguration().orientation;
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					// Resets the counter that onVideoSizeChanged uses to decide how far to skip.
					resumeState = 0;

					// Without a surface yet, defer playback until the surface callback arrives
					if (mediaPlayer.surfaceHolder == null) {
						pendingPlaylist = playlist;
						pendingIndex = index;
						// Once the surface exists, SurfaceCallback stores its holder on the
						// manager and starts the pending playlist with source 1.
						surfaceHolder.addCallback(surfaceCallback);
						surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					} else {
						mediaPlayer.setPlaylist(playlist, index, source);
					}
				}

				// Shown only while not in fullscreen and until dismissed once; posted again so it
				// runs after this runnable has finished changing the layout.
				if (!guideShown && !fullscreen) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							guideHelper = h.b(activity)
								.b(h.b_2.CLICK)
								.b(new g()
									.a(activity.getResources().getColor(android.R.color.holo_red_light))
									.b(activity.getString(R.string.guide_player_ff))
									.c(51)
								).b(new f.a.c_2().a(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The null check makes a click after an earlier dismissal
										// do nothing.
										if (guideHelper != null) dismissGuide();
									}
								})).a(nextButton);
						}
					});
				}
				// Runs for both audio and video; for deferred video, surfaceCreated notifies again
				// when the surface arrives.
				if (controlListener != null)
					controlListener.onPlaybackStarted();
			}
		});
	}

	/**
	 * With a translucent navigation bar the layout extends beneath it, so the controls are padded
	 * by the bar's size: on the right by its width in landscape, or at the bottom by its height
	 * otherwise.
	 */
	private void applyVideoPadding() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		Point navBarSize = ViewUtils.getNavigationBarSize(activity);
		if(landscapeLocked) {
			playerLayout.setPadding(0, 0, navBarSize.x, 0);
		} else {
			playerLayout.setPadding(0, 0, 0, navBarSize.y);
		}
	}
	private void clearVideoPadding() {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		playerLayout.setPadding(0, 0, 0, 0);
	}

	/**
	 * Any earlier hide is cancelled, and the new runnable acts only if it is still the current one
	 * and no long-press seek is running. A delay of 0 hides on the next handler turn. Navigation
	 * is hidden only when the host reports portrait.
	 */
	private void scheduleHide(long delay) {
		if(hideRunnable != null) handler.removeCallbacks(hideRunnable);
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				if(released) return;
				if(hideRunnable == this && !seeking) {
					overlayContainer.removeView(playerView);
					controlsVisible = false;
					int uiVisibility = (!controlListener.isLandscape() ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0) |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							;
					rootView.setSystemUiVisibility(uiVisibility);
				}
			}
		};
		handler.postDelayed(hideRunnable, delay);
	}

	/**
	 * In fullscreen this also re-enters fullscreen UI and restarts the 4-second auto-hide; the
	 * play button switches to the pause icon right away rather than waiting for the session
	 * callback.
	 */
	private void resumePlayback() {
		if(mediaPlayer != null) {
			if(fullscreen) {
				ViewUtils.setFullScreen(activity, true);
				scheduleHide(4000);
			}
			mediaPlayer.resume();
			playButton.setImageResource(R.drawable.ic_media_pause);
			if(fullscreen) pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * mediaPlayer must be non-null; the play button icon is updated later by onSessionChanged.
	 */
	public void pausePlayback() {
		if(mediaPlayer.isActive()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Closes the player now but delays view teardown by 10 seconds; a playPlaylist call in that
	 * window sets playbackRequested and keeps the views. It needs handler, so it must run before
	 * release.
	 */
	public void scheduleRelease() {
		playbackRequested = false;
		if(mediaPlayer != null) {
			mediaPlayer.close();
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!playbackRequested) {
					releasePlayerView();
					releaseVideoView();
					System.gc();
				}
			}
		}, 10000);
	}

	/**
	 * The position is saved before pausing so it is not lost while the activity is away; nothing
	 * happens outside fullscreen.
	 */
	public void onActivityPause() {
		if(fullscreen) {
			mediaPlayer.savePosition();
			pausePlayback();
		}
	}

	public void onActivityResume() {
		if(fullscreen) {
			showControls();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored after release or before setMediaPlayer.
		if(released || mediaPlayer == null) return;
		switch(v.getId()) {
		case R.id.player_next:
			mediaPlayer.skipBy(1);
			if(fullscreen) pauseButton.setVisibility(View.GONE);
			break;

		case R.id.player_prev:
			// Example: at 5000 ms the track restarts from 0; at 2000 ms it skips to the previous
			// item; a negative position resumes instead.
			if(mediaPlayer.getCurrentPosition() > 3000) mediaPlayer.seekTo(0);
			else if(mediaPlayer.getCurrentPosition() < 0) resumePlayback();
			else mediaPlayer.skipBy(-1);
			if(fullscreen) pauseButton.setVisibility(View.GONE);
			break;

		case R.id.player_list:
			if(controlListener != null) controlListener.openPlaylist(mediaPlayer.playlist.name);
			break;

		case R.id.player_play:
		case R.id.video_view_pause:
			if(mediaPlayer.isPlaying()) pausePlayback();
			else resumePlayback();
			break;

		case R.id.player_shuffle:
			shuffling = !shuffling;
			shuffleButton.setImageResource(shuffling ? R.drawable.ic_media_shuffle : R.drawable.ic_media_shuffle_off);
			mediaPlayer.setShuffle(shuffling);
			break;

		case R.id.player_repeat:
			// Cycles 0 to 1 to 2 and back to 0; a failed preference write is ignored, so the mode
			// still applies for this session.
			repeatMode = ++ repeatMode % 3;
			if(mediaPlayer != null) {
				mediaPlayer.setRepeatMode(repeatMode);
			}
			repeatButton.setImageResource(repeatIcons[repeatMode]);
			try {
				PrefsHelper.currentInstance().putInt("l.p.rep", repeatMode).commit();
			} catch (Exception e) {}
			break;

		case R.id.player_screen_lock:
			// Toggles forced landscape on or off, updates the icon and persists the choice under
			// "l.pld".
			if(landscapeLocked) {
				landscapeLocked = false;
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				lockButton.setImageResource(R.drawable.ic_screen_rotate);
			} else {
				landscapeLocked = true;
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				lockButton.setImageResource(R.drawable.ic_screen_lock_land);
			}
			PrefsHelper.currentInstance().putBoolean("l.pld", landscapeLocked).commit();
			break;

		case R.id.player_title:
			if(!fullscreen) {
				// Outside fullscreen, buttonLayer's visibility decides whether the tap shows or
				// hides the player.
				if(buttonLayer.getVisibility() == View.GONE) showPlayer();
				else hidePlayer();
			}
			break;

		case R.id.player_mute:
			volumeObserver.toggleMute();
			break;
		}

	}

	/**
	 * True while next or prev is held after a long click; it keeps the seek thread looping and
	 * stops scheduleHide from removing the controls.
	 */
	private boolean seeking;

	@Override
	public boolean onLongClick(final View v) {
		seeking = true;
		switch(v.getId()) {
		case R.id.player_next:
		case R.id.player_prev:
			// While the button is held, this thread seeks by 2 in either direction every 500 ms by
			// calling run() again. It stops once seeking is cleared, by onTouch on ACTION_UP or
			// ACTION_CANCEL or by release. It also stops on the zero-duration return below.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!seeking) return;
					mediaPlayer.seekRelative(v.getId() == R.id.player_prev ? -2 : 2);
					// While not playing, the bar is refreshed from here. Example: 90 s into 360 s
					// gives 90 * 100 / 360 = 25 percent.
					if(mediaPlayer.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING) {
						int totalSeconds = mediaPlayer.getDuration() / 1000;
						if(totalSeconds == 0) return;
						final int currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
						final int percent = (currentSeconds * 100 / totalSeconds);

						// The view update is handed to the UI thread because this code runs on the
						// seek thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								VideoPlayerController.this.onProgress(null, totalSeconds, currentSeconds, percent, mediaPlayer.getBufferPercentage()
								);
							}
						});
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					run();
				}
			}).start();
			break;
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Any touch on next or prev removes the guide and records it as seen.
		if(guideHelper != null) dismissGuide();
		if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			switch(v.getId()) {
			case R.id.player_next:
			case R.id.player_prev:
				seeking = false;
				break;
			}
		}
		// Returning false leaves the event unconsumed, so click and long-click still fire.
		return false;
	}

	/**
	 * A non-null manager is bound, given the saved repeat mode and, if already playing, restored
	 * to the matching audio or video layout. A null argument detaches the current manager, which
	 * must therefore be set.
	 */
	public void setMediaPlayer(MediaPlayerManager manager) {
		if(manager != null) {
			if(playerView == null) createPlayerView();
			mediaPlayer = manager;
			manager.setRepeatMode(repeatMode);
			manager.addListener(this);
			manager.progressListener = this;
			if(manager.isPlaying()) {
				updateMetadata();
				setFullscreen(manager.playlist.position);
			}
		} else {
			mediaPlayer.removeListener(this);
			mediaPlayer.progressListener = null;
			mediaPlayer = null;
		}
	}

	/**
	 * Registered on the Settings.System URI with descendants, so any change under it triggers
	 * onChange, which rereads the music stream volume as a percent.
	 */
	public class VolumeObserver extends ContentObserver {
	    int lastVolume = 0;
	    /**
	     * -1 means no volume is stored by toggleMute; otherwise it holds the percent to restore on
	     * the next toggle.
	     */
	    int savedVolume = -1;
	    private AudioManager audioManager;

	    public VolumeObserver() {
	        // Uses the controller's handler, so onChange runs on that thread; the handler is
	        // already set when createPlayerView builds this observer.
	        super(handler);
	        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	        int currentVolume = currentVolumePercent();
	        lastVolume = currentVolume;
	        muteButton.setImageResource(currentVolume == 0 ? R.drawable.ic_volume_off_white_24dp :
	        		R.drawable.ic_volume_up_white_24dp);
	    }

	    @Override
	    public boolean deliverSelfNotifications() {
	        return false;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	    	// In fullscreen the mute icon changes only when the volume crosses zero, and the bar
	    	// follows the new value; otherwise only lastVolume is tracked.
	    	if(fullscreen) {
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						int volume = currentVolumePercent();
						if(volume == 0) muteButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
						else if(lastVolume == 0) muteButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
						lastVolume = volume;
						volumeBar.setProgress(lastVolume);
					}
				});
	    	} else {
	    		lastVolume = currentVolumePercent();
	    	}
	    }

	    public void register() {
	    	activity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
	    }

	    public void unregister() {
	    	activity.getApplicationContext().getContentResolver().unregisterContentObserver(this);
	    }

	    /**
	     * Example: maximum 15 and current 7 gives 700 / 15 = 46.67, rounded to 47.
	     */
	    public int currentVolumePercent() {
	        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        return Math.round((currentVolume * 100) / maxVolume);
	    }

	    /**
	     * Example: 47 percent of maximum 15 is 7.05, rounded to index 7. A request equal to
	     * lastVolume is skipped.
	     */
	    public void setVolumePercent(int volume) {
	    	if(volume != lastVolume) {
	    		int streamVol = Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume / 100f);
	    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVol, 0);
	    	}
	    }

	    /**
	     * First press stores the current percent and sets volume to 0; if volume is already 0, it
	     * sets the raw stream index 1 instead. The next press after a stored value restores it and
	     * clears savedVolume.
	     */
	    public void toggleMute() {
	    	if(savedVolume == -1) {
		    	if(lastVolume != 0) {
		    		savedVolume = lastVolume;
		    		setVolumePercent(0);
		    	} else {
		    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		    	}
	    	} else {
	    		setVolumePercent(savedVolume);
	    		savedVolume = -1;
	    	}
	    }
	}

	/* EVENT LISTENER */

	@Override
	public void onSessionChanged(MediaPlayer source, final PlaybackStateCompat state) {
		// Posted so session changes from any thread update views on the handler's thread; the
		// guard drops them after release or teardown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(released || playerView == null) return;
				switch(state.getState()) {
				// On STATE_NONE, fullscreen is left and its padding cleared, or in audio mode the
				// progress is reset.
				case PlaybackStateCompat.STATE_NONE:
					ViewUtils.setFullScreen(activity, false);
					playButton.setImageResource(R.drawable.ic_media_play);
					if(fullscreen) {
						if(hasSoftKeys) clearVideoPadding();
						exitFullscreen();
					} else {
						resetProgress();
					}
					break;
				case PlaybackStateCompat.STATE_PLAYING:
					// Re-enables the seek bar that resetProgress disabled.
					if(!seekBar.isEnabled()) seekBar.setEnabled(true);
					playButton.setImageResource(R.drawable.ic_media_pause);
					if(fullscreen) {
						bufferingView.setVisibility(View.GONE);
						pauseButton.setVisibility(View.GONE);
					}
					fitVideoToScreen();
					if(!controlsVisible) {
						// Hidden controls are brought back: audio mode goes through
						// setFullscreen(0), which calls showPlayer.
						if(!fullscreen) setFullscreen(0);
						else showPlayer();
					}
					break;
				case PlaybackStateCompat.STATE_BUFFERING:
				case PlaybackStateCompat.STATE_CONNECTING:
					playButton.setImageResource(R.drawable.ic_media_pause);
					// While loading, the duration field shows a loading message and the position
					// and bars are cleared.
					String desc = String.format("(%s...)", activity.getString(R.string.loading));
					durationView.setText(desc);
					positionView.setText("");
					seekBar.setProgress(0);
					seekBar.setSecondaryProgress(0);
					if(fullscreen) {
						bufferingView.setVisibility(View.VISIBLE);
						pauseButton.setVisibility(View.GONE);
					}
					updateMetadata();
					break;
				case PlaybackStateCompat.STATE_STOPPED:
				case PlaybackStateCompat.STATE_PAUSED:
					ViewUtils.setFullScreen(activity, false);
					if(fullscreen) pauseButton.setVisibility(View.VISIBLE);
					playButton.setImageResource(R.drawable.ic_media_play);
					break;
				default:
					playButton.setImageResource(R.drawable.ic_media_play);
				}
			}
		});
	}

	/**
	 * Sets the title and an "artist / album" line, using empty strings for missing parts, so a
	 * null artist with album X gives " / X". Without album art, the fallback icon depends on
	 * fullscreen.
	 */
	private void updateMetadata() {
		MediaMetadataCompat data = mediaPlayer.getMetadata();
		if(data != null) {
			titleView.setText(data.getString(MediaMetadata.METADATA_KEY_TITLE));
			titleView.setSelected(true);	// Marquee effect
			String artist = data.getString(MediaMetadata.METADATA_KEY_ARTIST);
			String album = data.getString(MediaMetadata.METADATA_KEY_ALBUM);
			descriptionView.setText(String.format("%s / %s", artist == null ? "" : artist, album == null ? "" : album));
			descriptionView.setSelected(true);

			if(data != null) {
				Bitmap albumArt = data.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
				if(albumArt != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						albumArt = albumArt.copy(albumArt.getConfig(), true);
					albumArtView.setImageBitmap(albumArt.copy(albumArt.getConfig(), true));
				} else {
					albumArtView.setImageResource(fullscreen ? R.drawable.ic_video_file : R.drawable.ic_audio_file);
				}
			}
		}
	}

	/**
	 * In fullscreen with soft keys, landscapeLocked follows the new orientation so the padding
	 * moves to the right edge or to the bottom. Returns whether the surface was resized.
	 */
	public boolean onConfigurationChanged(Configuration newConfig) {
		if(fullscreen && hasSoftKeys) {
			landscapeLocked = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			applyVideoPadding();
		}
		return fitVideoToScreen();
	}

	/**
	 * Scales the surface to fit the screen while keeping the video's aspect ratio. Example:
	 * 480x360 on 1920x1080 compares 4 with 3, so height fills at 1080 and width is 1.333 * 1080 =
	 * 1440. Unknown sizes use 640x360, which fills 1920x1080 exactly.
	 */
	public boolean fitVideoToScreen() {
		if(mediaPlayer == null) return false;
		if(!fullscreen || !mediaPlayer.isPlaying()) return false;
		float videoWidth = mediaPlayer.getVideoWidth();
		float videoHeight = mediaPlayer.getVideoHeight();
		if(videoWidth == 0 || videoHeight == 0) { // Set to 640x360 in case the info is not available
			videoWidth = 640;
			videoHeight = 360;
		}
		DisplayMetrics displaymetrics = new DisplayMetrics(); // Calculate actual window pixels
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int deviceWidth = displaymetrics.widthPixels;
		int deviceHeight = displaymetrics.heightPixels;

		float aspectRatio = videoWidth / videoHeight;
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		// device ratio > video ratio
		if(deviceWidth / videoWidth > deviceHeight / videoHeight) {
			params.width = (int)(aspectRatio * deviceHeight);
			params.height = deviceHeight;
		} else {
			params.width = deviceWidth;
			params.height = (int)(deviceWidth / aspectRatio);
		}
		surfaceView.setLayoutParams(params);
		return true;
	}

	/**
	 * Any value other than 1 applies the audio styling, hides the video area and returns. With 1,
	 * the video view is created lazily and the host is notified. videoLayout is added only while
	 * rootView is GONE, so repeat calls neither add it twice nor reset fullscreen.
	 */
	public void setFullscreen(int source) {
		if(playerView == null) createPlayerView();
		if(source != 1) {
			descriptionView.setVisibility(View.VISIBLE);
			controlLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
			headerLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
			videoAreaLayout.setVisibility(View.GONE);
			showPlayer();
			return;
		} else {
			if(videoLayout == null) createVideoView();
			controlLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_transparent));
			headerLayout.setBackgroundColor(activity.getResources().getColor(R.color.dark_transparent_grey));
			controlListener.onFullscreenEnter();
		}
		surfaceView.setVisibility(View.VISIBLE);
		descriptionView.setVisibility(View.GONE);

		if(rootView.getVisibility() == View.GONE) {
			pauseButton.setVisibility(View.GONE);
			rootView.addView(videoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			rootView.setVisibility(View.VISIBLE);
			fullscreen = true;
			showPlayer();
			scheduleHide(4000);
		}
		ViewUtils.setFullScreen(activity, true);
	}

	public void exitFullscreen() {
		// Does nothing after release, since rootView is null then.
		if(rootView == null) return;
		if(fullscreen == true) {
			// Reverses setFullscreen: restores orientation, detaches videoLayout, hides rootView
			// and the overlay, then notifies the host.
			activity.setRequestedOrientation(savedOrientation);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // Restore back to default
			rootView.removeView(videoLayout);
			rootView.setVisibility(View.GONE);
			fullscreen = false;
			overlayContainer.removeView(playerView);
			controlsVisible = false;
			surfaceView.setVisibility(View.GONE);
			ViewUtils.setFullScreen(activity, false);
			if(controlListener != null) {
				controlListener.onFullscreenExit();
			}
		}
		System.gc();
		return;
	}

	/* ANIMATION */

	private Animation hideAnimation;
	private Animation showAnimation;

	/**
	 * Both animations are loaded on first use by hidePlayer or showPlayer.
	 */
	private void loadAnimations() {
        // Load animations
        hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.showout_bottom);
        showAnimation = AnimationUtils.loadAnimation(activity, R.anim.showup_bottom);
	}

	public void hidePlayer() {
		// controlsVisible is cleared before the animation ends, so a showPlayer call during it
		// keeps the view attached.
		if(!controlsVisible) return;
		if(hideAnimation == null) loadAnimations();

		// hide animation
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Skip removal if the controls were shown again meanwhile
				if(!controlsVisible) overlayContainer.removeView(playerView);
				hideAnimation.setAnimationListener(null);
			}
		});
		overlayContainer.startAnimation(hideAnimation);
		controlsVisible = false;

		// The guide is removed here without being marked as seen.
		if(guideHelper != null) {
			guideHelper.b();
			guideHelper = null;
		}
	}

	/**
	 * Restores every control that a reduced layout may have hidden, attaches the overlay only if
	 * it is empty, and animates it in.
	 */
	protected void showPlayer() {
		titleView.setPadding(titlePaddingLeft, titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
		seekBar.setVisibility(View.VISIBLE);
		buttonLayer.setVisibility(View.VISIBLE);
		repeatButton.setVisibility(View.VISIBLE);
		durationView.setVisibility(View.VISIBLE);
		positionView.setVisibility(View.VISIBLE);

		if(overlayContainer.getChildCount() == 0) {
			overlayContainer.addView(playerView);
			handler.post(new Runnable() {
				@Override
				public void run() {
					volumeBar.setProgress(volumeObserver.currentVolumePercent());
				}
			});

			if(showAnimation == null) loadAnimations();
			overlayContainer.startAnimation(showAnimation);
		}
		controlsVisible = true;
	}

	private int resumeState;
	@Override
	public void onVideoSizeChanged(MediaPlayer source, int width, int height) {
		// A video size update with both width and height at zero calls skipBy(resumeState): the
		// first such update skips by 0, and every later one in a row skips forward by 1. Any
		// update with both values non-zero resets resumeState to 0, as does each video start in
		// playPlaylist.
		if(width != 0 && height != 0) {
			// A real size means the video decoded, so the skip counter starts over.
			resumeState = 0;
			return;
		} else mediaPlayer.skipBy(resumeState);

		resumeState = 1;
	}

	@Override
	public void onError(MediaPlayer source, int what, int extra) {
	}

	/**
	 * percent drives the main bar, which onProgressChanged also reads as 0 to 100; buffered goes
	 * to the secondary progress.
	 */
	@Override
	public void onProgress(MediaPlayer source, int totalSeconds, int currentSeconds, int percent, int buffered) {
		seekBar.setProgress(percent);
		seekBar.setSecondaryProgress(buffered);
		durationView.setText(StringUtils.formatDuration(totalSeconds));
		positionView.setText(StringUtils.formatDuration(currentSeconds));
	}

	/**
	 * The bar stays disabled until STATE_PLAYING enables it again.
	 */
	private void resetProgress() {
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		seekBar.setEnabled(false);
		positionView.setText(StringUtils.formatDuration(0));
	}

	@Override public void onPositionChanged(MediaPlayer source, long position) {}

	/**
	 * Whichever of surfaceCreated and surfaceChanged first sees no holder on the manager claims
	 * this one and keeps the screen on. The pending playlist starts only in fullscreen with the
	 * pause button hidden, so a user pause is not undone.
	 */
	private final class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if(mediaPlayer.surfaceHolder == null) {
				mediaPlayer.surfaceHolder = holder;
				holder.setKeepScreenOn(true);
				if(fullscreen && pauseButton.getVisibility() == View.GONE)
					mediaPlayer.setPlaylist(pendingPlaylist, pendingIndex, 1);
				if(controlListener != null)
					controlListener.onPlaybackStarted();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Losing the surface pauses fullscreen playback and drops the holder, so the next
			// surface creation attaches again.
			if(fullscreen && mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.pause();
			if(mediaPlayer != null) mediaPlayer.surfaceHolder = null;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if(mediaPlayer.surfaceHolder == null) {
				mediaPlayer.surfaceHolder = holder;
				holder.setKeepScreenOn(true);

				if(fullscreen && pauseButton.getVisibility() == View.GONE) {
					mediaPlayer.setPlaylist(pendingPlaylist, pendingIndex, 1);
				}
			}
		}
	}

	private class ProgressSeekListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek, so setProgress calls from onProgress don't. Example: duration
			// 200000 ms at 25 gives 50000 ms, shown as 50 seconds.
			if(seekBar == VideoPlayerController.this.seekBar) {
				if(fromUser) {
					int duration = mediaPlayer.getDuration();
					int newPosition = duration * progress / 100;
					mediaPlayer.seekTo(newPosition);
					positionView.setText(StringUtils.formatDuration(newPosition / 1000));
				}
			} else if(seekBar == volumeBar) {
				// Any progress change sets the volume, including setProgress calls;
				// setVolumePercent skips values equal to lastVolume.
				volumeObserver.setVolumePercent(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Dragging in fullscreen cancels the pending auto-hide, and releasing restarts the
			// 4-second timer.
			if(fullscreen && hideRunnable != null) handler.removeCallbacks(hideRunnable);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(fullscreen) scheduleHide(4000);
		}
	}

	/**
	 * Callbacks to the hosting screen for fullscreen changes, playback start, orientation queries
	 * and opening a playlist by name.
	 */
	public interface PlayerControlListener {
		void onFullscreenEnter();
		void onFullscreenExit();
		void onPlaybackStarted();
		boolean isLandscape();
		void openPlaylist(String playlistName);
	}


}
