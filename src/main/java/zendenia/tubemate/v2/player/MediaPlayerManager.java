/*
 * Plays a queue of local files and remote streams through one Android MediaPlayer, with a
 * MediaSessionCompat as the hub. Public commands such as pause, seekTo and stopPlayback go through
 * the controller's transport controls, which call back into SessionCallback, and SessionCallback
 * acts on the player and pushes the new state. Starting an item runs playItem, which may first
 * resolve a stream through the loader, then buildMetadata, then updateMetadata to load artwork,
 * then startPlayback to set the data source and prepareAsync, and finally onPrepared to start
 * playing and schedule progress ticks. Headset, Bluetooth and phone-call events pause or resume
 * playback. The released flag and the release method end the manager's use.
 */
package zendenia.tubemate.v2.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.MediaController;

import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.ImageSource;
import com.valrolin.ui.imageloader.LoadCallback;
import com.valrolin.ui.imageloader.MediaImageSource;
import com.valrolin.util.Logger;
import com.valrolin.util.ViewUtils;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.helpers.SoundPlayer;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

/**
 * Receives headset and Bluetooth broadcasts and the player's own callbacks. As a
 * MediaController.MediaPlayerControl it also lets a standard controller widget drive it, and that
 * widget's seek and start calls go through the session too.
 */
public class MediaPlayerManager extends BroadcastReceiver implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaController.MediaPlayerControl {

	/**
	 * Called about once a second while playing. length and elapsed are whole seconds, percent is
	 * elapsed*100/length, and bufferPercent is the latest buffering value.
	 */
	public interface ProgressListener {
		public void onProgress(MediaPlayer mp, int length, int elapsed, int percent, int bufferPercent);
	}

	public ProgressListener progressListener;
	/**
	 * Pending headset-hook action. It is non-null only while the one-second press window is open.
	 */
	private Runnable longPressTask;
	/**
	 * Extra hook presses counted inside the window: 0 toggles play, 1 skips to the next item, 2 or
	 * more skip to the previous item.
	 */
	private int pressCount;
	/**
	 * Set only when playItem reaches the metadata stage, so an entry still being resolved is not
	 * yet current. resume, skipBy(0) and onPrepared read it.
	 */
	public QueueEntry currentItem;
	/**
	 * While true, onMediaButtonEvent ignores every media key.
	 */
	public boolean keysLocked;


	// Event Listeners
	private ArrayList<MediaPlayerListener> listeners = new ArrayList<MediaPlayerListener>();

	// Player
	private Context context;
	/**
	 * The manager's own playlist; setPlaylist copies into it instead of replacing it. Its position
	 * field acts as a mode here: 1 sends video to surfaceHolder, and 0 requests audio focus and
	 * allows artwork on pre-Lollipop devices.
	 */
	public Playlist playlist;
	private MediaPlayer mediaPlayer;
	public SurfaceHolder surfaceHolder;
	/**
	 * -1 means nothing is selected. wrapIndex(1) from -1 yields 0.
	 */
	public int currentIndex = -1;
	/**
	 * Playback position in milliseconds saved by savePosition. onPrepared applies it once a
	 * surface exists; -1 means none is saved.
	 */
	private int seekPosition = -1;
	private int bufferPercent;
	private boolean released;
	private boolean shuffle;
	private Random random;
	/**
	 * 0 stops after the last item, 2 repeats the current item, and any other value wraps to the
	 * start.
	 */
	private int repeatMode;
	/**
	 * Set only when a ringing call paused playback, so call-idle resumes only what the call
	 * stopped.
	 */
	protected boolean pausedByCall;
	public MediaSessionCompat mediaSession;
	public MediaControllerCompat controller;
	/**
	 * Mirror of the last state pushed to the session. isPlaying and isActive read this field, not
	 * the player.
	 */
	public int playbackState;
	public MediaSessionCompat.Callback sessionCallback = new SessionCallback();
	// Progress Updater
	private final Handler handler;
	/**
	 * Shares the manager's handler, so progress ticks run on the thread that created the manager.
	 */
	private ProgressUpdater progressUpdater;
	// For sound control
	private boolean hasAudioFocus;
	/**
	 * Stays null below Froyo.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener;

	private SoundPlayer soundPlayer;
	private DownloadManager loader;
	private final String sessionTag;

	/**
	 * The session is created before the controller because the controller needs its token.
	 * Receivers and the call listener are registered here, so release is required to unregister
	 * the receiver.
	 */
	public MediaPlayerManager(Context context, String tag) {
		this.context = context;
		this.sessionTag = tag;

		playlist = new Playlist(context.getString(R.string.current_playlist), 0);
		playlist.modified = true;
		random = new Random();

		{ // Setup media session
			handler = new Handler();
			progressUpdater = new ProgressUpdater(handler);

			mediaSession = new MediaSessionCompat(this.context, this.sessionTag);
			mediaSession.setCallback(sessionCallback);
			mediaSession.setActive(true);
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			playbackState = PlaybackStateCompat.STATE_NONE;
			mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
					.setState(playbackState, 0, 1.0f).build());

			try {
				// If this fails, controller stays null. The transport-control paths (pause,
				// seekTo, skips, stop) depend on it.
				controller = new MediaControllerCompat(this.context, mediaSession.getSessionToken());
			} catch (RemoteException e) {
				Logger.logError(e);
			}

			soundPlayer = new SoundPlayer(context);
			registerHeadsetReceiver();
			listenForCalls();
		}

		// For audio focus control
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Gain only restores the flag and does not resume. Both loss kinds pause. A ducking
			// loss matches no case, so playback goes on.
			focusListener = new AudioManager.OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {
					switch (focusChange) {
						case AudioManager.AUDIOFOCUS_GAIN:
							hasAudioFocus = true;
							break;

						case AudioManager.AUDIOFOCUS_LOSS:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							hasAudioFocus = false;
							pause();
							break;
					}
				}
			};
		}
	}

	/**
	 * Returns true for keys it acts on. For the headset hook, the first press posts the task for
	 * one second later and later presses only count. For example, two quick taps give pressCount 1
	 * and skipNext, three taps give 2 and skipPrevious, and holding the key (repeatCount above 0)
	 * sets 1.
	 */
	private boolean handleMediaKey(KeyEvent event) {
		boolean handled = true;

		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
				if (longPressTask != null) {
					if (event.getRepeatCount() > 0)
						pressCount = 1;
					else
						pressCount += 1;
					break;
				}

				longPressTask = new Runnable() {
					@Override
					public void run() {
						if (pressCount == 0)
							togglePlayPause();
						else if (pressCount == 1)
							skipNext();
						else
							skipPrevious();
						// Clearing the task reopens the window, so the next hook press starts a
						// new one-second count.
						longPressTask = null;
						pressCount = 0;
					}
				};
				handler.postDelayed(longPressTask, 1000);
				break;

			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				togglePlayPause();
				break;

			case KeyEvent.KEYCODE_MEDIA_NEXT:
				skipNext();
				break;

			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				skipPrevious();
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	private void skipPrevious() {
		// Beeps first, then routes through the session, which lands in onSkipToPrevious and
		// skipBy(-1).
		soundPlayer.playBeep(2);
		controller.getTransportControls().skipToPrevious();
	}

	private void skipNext() {
		soundPlayer.playBeep(1);
		controller.getTransportControls().skipToNext();
	}

	private void togglePlayPause() {
		if (isPlaying()) {
			soundPlayer.playBeep(0);
			pause();
		} else {
			soundPlayer.playBeep(0);
			resume();
		}
	}

	/**
	 * Reuses an existing player after reset, which returns it to the idle state that setDataSource
	 * requires. The video-size listener is attached only in playItem's video mode.
	 */
	private void initMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
		} else {
			mediaPlayer.reset();
		}
	}

	private void registerHeadsetReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction("android.bluetooth.headset.action.AUDIO_STATE_CHANGED");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
				intentFilter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
			else {
				intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
				intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			}
			// A high priority lets this receiver run early among receivers for these actions. Any
			// registration failure is only logged, leaving playback without headset-based pausing.
			intentFilter.setPriority(100000);
			context.registerReceiver(this, intentFilter);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * Ringing pauses only if playing and not in video mode. Off-hook changes nothing, so an
	 * answered call stays paused until the line is idle again.
	 */
	private void listenForCalls() {
		TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telMgr.listen(new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Callbacks can still arrive after release, so they stop here.
				if (released)
					return;
				try {
					if (state == TelephonyManager.CALL_STATE_IDLE) {
						if (pausedByCall) {
							pausedByCall = false;
							if (playlist.position != 1)
								resume();
						}
					} else if (state == TelephonyManager.CALL_STATE_RINGING) {
						if (playlist.position != 1 && isPlaying()) {
							pause();
							pausedByCall = true;
						}
					}
				} catch (Exception e) {
					Logger.logError(e);
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (released)
			return;

		String action = intent.getAction();
		// -2 marks an action this code doesn't recognise. 0 from any known extra means unplugged
		// or disconnected.
		int state = -2;

		if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			state = intent.getExtras().getInt("state");
		} else if (action.equals(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ?
				"android.bluetooth.headset.action.STATE_CHANGED" : "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
			state = intent.getExtras().getInt(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ?
					"android.bluetooth.headset.extra.STATE" : "android.bluetooth.profile.extra.STATE");
		} else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
			state = intent.getExtras().getInt("android.bluetooth.profile.extra.STATE");
		} else if (action.equals("android.bluetooth.headset.extra.AUDIO_STATE")) {
			state = intent.getIntExtra("android.bluetooth.headset.extra.AUDIO_STATE", -2);
		}

		// Pauses only while buffering or playing, so an already paused or stopped player is left
		// alone.
		if (state == 0 && isActive())
			pause();
	}

	public void release() {
		// Set first, so receiver and call callbacks that run later return early. Afterwards
		// context and playlist are null and the manager cannot be reused.
		released = true;
		mediaSession.release();
		context.unregisterReceiver(this);
		context = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		listeners.clear();
		playlist = null;
		soundPlayer.release();
	}

	public void addListener(MediaPlayerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(MediaPlayerListener listener) {
		listeners.remove(listener);
	}

	public void setLoader(DownloadManager loader) {
		this.loader = loader;
	}

	/**
	 * When given another playlist, it is copied into the manager's own playlist. A position of -1
	 * keeps the source's mode. A negative index picks a random item under shuffle and otherwise
	 * picks 0. For example, setPlaylist(p, -1, -1) with shuffle off plays item 0 in p's mode.
	 */
	public void setPlaylist(Playlist playlist, int index, int position) {
		if (this.playlist != playlist) {
			this.playlist.copyFrom(playlist);
			this.playlist.position = playlist.position;
		}
		this.playlist.position = (position != -1 ? position : playlist.position);
		if (index < 0)
			index = shuffle ? random.nextInt(playlist.size()) : 0;
		playIndex(index);
	}

	private void playItem(final QueueEntry item) {
		if (item == null)
			return;

		initMediaPlayer();

		try {
			// In video mode the player renders to surfaceHolder; otherwise any display is detached
			// so audio plays alone.
			if (this.playlist.position == 1) {
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setOnVideoSizeChangedListener(this);
			} else {
				mediaPlayer.setDisplay(null);
			}
			// An info without an id is rebuilt from infoType and videoId, and clearing title
			// forces a fresh resolve below.
			if (item.info != null && item.info.id == null) {
				item.info = new VideoInfo(item.infoType, item.videoId);
				item.title = null;
			}
			if (item.title == null && item.info != null) {
				// The stream is resolved asynchronously. The chosen format's url field becomes
				// item.title, which is later parsed as the playback URI, and playItem then runs
				// again on the same item. Status 3 ends quietly, and other failures skip only
				// while the state is not NONE.
				loader.startAsync(0, item.info, new DownloadManager.DownloadListener() {
					@Override
					public void onResult(int action, VideoInfo info, int status, Exception e) {
						// Status 0 means the info was resolved; the format chosen by formatCode
						// supplies the stream URL.
						if (status == 0) {
							StreamFormat sf = info.getFormat(item.formatCode);
							if (sf != null) {
								item.title = sf.url;
								playItem(item);
							} else {
								// No stream for the requested format, so skip to next item
								skipBy(1);
							}
						} else if (status != 3) {
							if (playbackState != PlaybackStateCompat.STATE_NONE)
								skipBy(1);
						}
					}

					@Override
					public void onStatus(int action, VideoInfo info, int status) {
					}

					@Override
					public WebView getWebView() {
						return null;
					}

					@Override
					public boolean shouldOverride(String url) {
						return false;
					}

					@Override
					public void onLog(String msg) {
					}

					@Override
					public void onMessage(int id, String title, String message) {
					}

					@Override
					public boolean isCancelled() {
						return false;
					}
				});

			} else {
				// For a file entry, title is overwritten with the local path, so Uri.parse below
				// always sees a playable location.
				Bundle metadata;
				if (item.file != null)
					item.title = item.file.getFullPath();
				metadata = buildMetadata(item);
				updateMetadata(Uri.parse(item.title), metadata);
				currentItem = item;
			}
			// Clears the previous item's buffering value before the new source reports its own.
			bufferPercent = 0;
		} catch (Exception e) {
			// Any failure in this method drops the entry. With items left it moves one step from
			// currentIndex in the shortened list; with none left it clears the index and the
			// session state.
			playlist.removeItem(item);
			if (playlist.size() > 0) {
				skipBy(1);
			} else {
				currentIndex = -1;
				setPlaybackState(PlaybackStateCompat.STATE_NONE);
			}
		}
	}

	/**
	 * Playback starts either right away, when the image loader returns a bitmap at once, or later
	 * from a load callback. The art URI is removed before startPlayback because every String in
	 * the bundle is copied into the session metadata. MEDIA_URI adds the media file itself as an
	 * extra art source.
	 */
	private void updateMetadata(final Uri uri, final Bundle metadata) throws IOException {
		final String mediaUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
		final String art = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);

		final ImageLoader loader = ImageLoader.getInstance();
		ImageRequest request = new ImageRequest(art, new LoadCallback() {
			@Override
			public void onLoaded(Bitmap result) {
				try {
					metadata.remove(MediaMetadataCompat.METADATA_KEY_ART_URI);
					startPlayback(uri, metadata, result);
				} catch (Exception e) {
					Logger.logError(e);
				}
			}

			@Override
			public void onLoadFailed(ImageRequest sender, ImageSource source) {
				try {
					metadata.remove(MediaMetadataCompat.METADATA_KEY_ART_URI);
					// The player may have been closed while the image was loading, so playback
					// starts only if one still exists.
					if (mediaPlayer != null)
						startPlayback(uri, metadata, null);
				} catch (IOException e) {
					Logger.logError(e);
				}
			}

			@Override
			public boolean isVisible() {
				return true;
			}
		});

		if (mediaUri != null)
			request.addSource(new MediaImageSource(mediaUri, metadata.getBoolean("audio")));

		Bitmap bmp = loader.load(request);
		if (bmp != null) {
			// image available right away
			metadata.remove(MediaMetadataCompat.METADATA_KEY_ART_URI);

			startPlayback(uri, metadata, bmp);
		}
	}

	/**
	 * Artwork is scaled to a button_large square. Only String and Long values are copied into the
	 * session metadata, so Boolean keys such as "audio" and "needsCookie" are dropped there.
	 * Exceptions thrown on the direct path from playItem drop that item, while those from the
	 * image callbacks are only logged.
	 */
	private void startPlayback(Uri uri, Bundle metadata, Bitmap artwork) throws IOException {
		MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
		boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		// if we have artwork, add it on Lollipop and later,
		// and on older versions only when the playlist mode is 0
		if (artwork != null && (!legacy || playlist.position == 0)) {
			int size = context.getResources().getDimensionPixelSize(R.dimen.button_large);
			artwork = ViewUtils.scaleBitmap(artwork, size, size, 12, 12, false);
			Logger.logFormatted("%s", artwork.isRecycled());
			metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
		}

		Set<String> keys = metadata.keySet();
		for (String key : keys) {
			Object obj = metadata.get(key);
			if (obj instanceof String)
				metadataBuilder.putString(key, (String)obj);
			else if (obj instanceof Long)
				metadataBuilder.putLong(key, (Long)obj);
		}
		if (mediaSession != null)
			mediaSession.setMetadata(metadataBuilder.build());

		try {
			String scheme = uri.getScheme();
			// Before Lollipop, a missing local file fails here with a clear IOException instead of
			// inside setDataSource.
			if (legacy && (scheme == null || "file".equals(scheme)))
				if (!new File(uri.getPath()).exists())
					throw new IOException(uri.getPath() + " not found");

			// From API 14 a header map can be passed, so a stored cookie goes along with the
			// request.
			if (Build.VERSION.SDK_INT >= 14 && metadata.getBoolean("needsCookie"))
				mediaPlayer.setDataSource(context.getApplicationContext(), uri, Collections.singletonMap("cookie", metadata.getString("cookie")));
			else
				mediaPlayer.setDataSource(context.getApplicationContext(), uri);

			// Focus is requested only in audio mode; a granted request also reactivates the
			// session.
			if (playlist.position == 0 && !hasAudioFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				int result = am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					hasAudioFocus = true;
					mediaSession.setActive(true);
				}
			}

			// Returns at once, and onPrepared continues the work once the source is ready.
			mediaPlayer.prepareAsync();
			setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the bundle that updateMetadata and startPlayback consume. For infoType 2, title holds
	 * the stream URL, so its cookie is looked up. Remote entries take the thumbnail at
	 * thumbnailDir/videoId.jpg. Audio files take tags either from stored metadata or from
	 * MediaMetadataRetriever, whose failures leave artist and album unset. For any other kind,
	 * title stays null.
	 */
	private Bundle buildMetadata(QueueEntry current) {
		String title = null; Bundle bundle = new Bundle();

		if (current.infoType == 2) {
			bundle.putString("cookie", CookieManager.getInstance().getCookie(current.title));
			bundle.putBoolean("needsCookie", true);
		}

		if (current.kind == QueueEntry.KIND_REMOTE && current.info != null) {
			title = current.fileName;
			bundle.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, String.format("%s/%s.jpg", DownloadItem.thumbnailDir, current.videoId));
		} else if (current.kind == QueueEntry.KIND_FILE && current.file != null) {
			title = current.file.fileName;
			bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, current.file.getFullPath());
			bundle.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, current.file.getThumbnailPath());
			// If is audio file, update media info
			if (DownloadItem.isAudioExtension(current.file.getExtension())) {
				bundle.putBoolean("audio", true);
				if (current.file.metadata != null) {
					title = current.file.metadata.title;
					bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, current.file.metadata.artist);
					bundle.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, current.file.metadata.album);
				} else {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					try {
						mmr.setDataSource(current.file.getFullPath());
						bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
						bundle.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
					} catch (Exception e) {
						// metadata loading failed; ignore
					} finally {
						// release can throw IOException; it is ignored so the bundle is still
						// returned.
						try { mmr.release(); } catch (IOException e) { }
					}
				}
			}
		}
		bundle.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);

		return bundle;
	}

	/**
	 * An out-of-range index is ignored and changes no state.
	 */
	public void playIndex(int index) {
		if (index >= 0 && index < playlist.size()) {
			currentIndex = index;
			playItem(playlist.get(currentIndex));
		}
	}

	/**
	 * 0 replays currentItem. Other offsets wrap, so with 5 items, index 4 plus 1 gives 0 and index
	 * 0 minus 1 gives 4.
	 */
	public void skipBy(int offset) {
		if (offset == 0)
			playItem(currentItem);
		else
			playIndex(wrapIndex(offset));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
		currentItem.order = mp.getDuration() / 1000;

		if (surfaceHolder != null && seekPosition != -1) {
			mp.seekTo(seekPosition);
			seekPosition = -1;
		}

		mp.start();
		progressUpdater.schedule();
	}

	/**
	 * For any state but NONE, the position is read from mediaPlayer, so a player must exist. The
	 * local variable shadows the field, which holds the int state.
	 */
	private void setPlaybackState(int state) {
		playbackState = state;
		PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
				.setState(state,
						state == PlaybackStateCompat.STATE_NONE ? 0 : mediaPlayer.getCurrentPosition(), 1f).build();
		mediaSession.setPlaybackState(playbackState);
		for (MediaPlayerListener listener : listeners)
			listener.onSessionChanged(mediaPlayer, playbackState);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			mp.reset();
		} catch (Exception e) {
		}

		for (MediaPlayerListener listener : listeners)
			listener.onError(mediaPlayer, what, extra);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.reset();
		// repeat mode 0: stop after the last item, 2: repeat the current item
		if (repeatMode == 0 && currentIndex + 1 == playlist.size())
			close();
		else
			playIndex(repeatMode == 2 ? currentIndex : wrapIndex(1));
	}

	/**
	 * Adding size keeps the sum non-negative for offsets down to -size. An empty playlist yields
	 * 0, which playIndex then ignores.
	 */
	private int wrapIndex(int offset) {
		int size = playlist.size();
		if (size == 0)
			return 0;
		return (currentIndex + offset + size) % size;
	}

	public void stopPlayback() {
		// Goes through the session, so the work happens in SessionCallback.onStop.
		controller.getTransportControls().stop();
	}

	/**
	 * Releases the player, so a later resume with a currentItem goes through playItem again and
	 * creates a new player.
	 */
	public void close() {
		if (isActive() || playbackState == PlaybackStateCompat.STATE_PAUSED)
			stopPlayback();
		setPlaybackState(PlaybackStateCompat.STATE_NONE);
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferPercent = percent;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return bufferPercent;
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
	}

	@Override
	public int getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public void seekTo(int pos) {
		controller.getTransportControls().seekTo(pos);
	}

	@Override
	public void start() {
		resume();
	}

	/**
	 * Three cases. With a saved position and a surface, the source is rebuilt on the new surface,
	 * and onPrepared seeks back. With a player but no saved position, play goes through the
	 * session. With no player, the current item is started again.
	 */
	public void resume() {
		if (mediaPlayer != null) {
			if (surfaceHolder != null && seekPosition != -1) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				// Set video output surface
				mediaPlayer.setDisplay(surfaceHolder);
				try {
					updateMetadata(Uri.parse(currentItem.title), buildMetadata(currentItem));

					setPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
				} catch (Exception e) {
					Logger.logError(e);
				}
			} else {
				controller.getTransportControls().play();
			}
		} else if (currentItem != null) {
			playItem(currentItem);
		}
	}

	@Override
	public void pause() {
		if (mediaPlayer != null) {
			controller.getTransportControls().pause();
		}
	}

	/**
	 * Pairs with resume: save before the surface goes away, and resume restores that spot.
	 */
	public void savePosition() {
		if (mediaPlayer != null)
			seekPosition = mediaPlayer.getCurrentPosition();
	}

	@Override
	public boolean isPlaying() {
		try {
			return playbackState == PlaybackStateCompat.STATE_PLAYING;
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	public boolean isActive() {
		return playbackState == PlaybackStateCompat.STATE_BUFFERING || playbackState == PlaybackStateCompat.STATE_PLAYING;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		for (MediaPlayerListener listener : listeners)
			listener.onVideoSizeChanged(mp, width, height);
	}

	public float getVideoWidth() {
		return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
	}

	public float getVideoHeight() {
		return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
	}

	/**
	 * Works in milliseconds. For example, at 5000 ms with -10 seconds the target is -5000, so it
	 * skips to the previous item; past the duration it skips to the next item; otherwise it seeks.
	 */
	public void seekRelative(int seconds) {
		if (mediaPlayer == null)
			return;

		int dur = mediaPlayer.getDuration();
		int pos = mediaPlayer.getCurrentPosition() + seconds * 1000;

		if (pos < 0)
			skipBy(-1);
		else if (pos > dur)
			skipBy(1);
		else
			controller.getTransportControls().seekTo(pos);
	}

	public void setRepeatMode(int mode) {
		this.repeatMode = mode;
	}

	/**
	 * Reorders the playlist and recomputes currentIndex, so the playing item continues and next
	 * and previous follow the new order.
	 */
	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;

		if (this.shuffle)
			shufflePlaylist();
		else
			restoreOrder();
	}

	private void restoreOrder() {
		playlist.restore();
		if (currentItem != null)
			currentIndex = playlist.indexOf(currentItem);
		PlaylistManager.getInstance().notifyListeners();
	}

	private void shufflePlaylist() {
		playlist.shuffle();
		if (currentItem != null)
			currentIndex = playlist.indexOf(currentItem);
		PlaylistManager.getInstance().notifyListeners();
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	public MediaMetadataCompat getMetadata() {
		return controller.getMetadata();
	}

	public String getTitle() {
		MediaMetadataCompat metadata = getMetadata();
		return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
	}

	public PlaybackStateCompat getPlaybackState() {
		// Builds a fresh snapshot from the state mirror. Like setPlaybackState, it needs a player
		// for any state but NONE.
		return new PlaybackStateCompat.Builder()
				.setState(playbackState,
						playbackState == PlaybackStateCompat.STATE_NONE ? 0 : mediaPlayer.getCurrentPosition(), 1.0f).build();
	}

	public MediaSessionCompat.Token getSessionToken() {
		return mediaSession.getSessionToken();
	}

	/**
	 * A self-reposting tick. The idle flag keeps at most one chain scheduled, and schedule
	 * restarts it after it stops. It stops when there is no player, the player isn't playing, or
	 * the duration is under a second. For example, 185000 ms gives 185 s, and a position of 92500
	 * ms gives 92 s and 49 percent.
	 */
	private class ProgressUpdater implements Runnable {
		private final Handler handler;
		private boolean idle = true;

		public ProgressUpdater(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
				idle = true;
				return;
			}

			int duration = mediaPlayer.getDuration() / 1000;
			if (duration == 0) {
				idle = true;
				return;
			}

			int elapsed = mediaPlayer.getCurrentPosition() / 1000;
			int percent = (elapsed * 100) / duration;

			if (progressListener != null) {
				progressListener.onProgress(mediaPlayer, duration, elapsed, percent, bufferPercent);
			}

			handler.postDelayed(this, 1000);
		}

		public void schedule() {
			if (idle) {
				idle = false;
				handler.post(this);
			}
		}
	}

	/**
	 * Every transport control lands here, so player changes and state pushes stay in one place.
	 */
	public class SessionCallback extends MediaSessionCompat.Callback {
		@SuppressLint("NewApi")
		@Override
		public void onPlayFromUri(Uri uri, Bundle extras) {
			for (String key: extras.keySet()) {
			}
			if (mediaPlayer != null) {
				try {
					// The player may hold a prepared or playing source; only an idle one takes a new one.
					mediaPlayer.reset();
					updateMetadata(uri, extras);
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		}

		@Override
		public void onPlay() {
			// Focus is gated on Froyo here but on Gingerbread in startPlayback and onStop.
			if (playlist.position == 0 && !hasAudioFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				int result = am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					hasAudioFocus = true;
					mediaSession.setActive(true);
				}
			}

			if (mediaPlayer != null) {
				mediaPlayer.start();
				progressUpdater.schedule();
				setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			}
		}

		@Override
		public void onStop() {
			// Focus is given up only in audio mode, and only if it is held.
			if (playlist.position == 0 && hasAudioFocus  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				int result = am.abandonAudioFocus(focusListener);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					hasAudioFocus = false;
					mediaSession.setActive(false);
				}
			}

			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				// Clearing the saved position keeps a later resume from rebuilding the source.
				seekPosition = -1;
				setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
			}
		}

		@Override
		public void onPause() {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
			}
		}

		@Override
		public void onSkipToPrevious() {
			skipBy(-1);
		}

		@Override
		public void onSkipToNext() {
			skipBy(1);
		}

		@Override
		public void onSeekTo(long position) {
			if (mediaPlayer != null)
				mediaPlayer.seekTo((int)position);
			// Listeners are told even when no player exists.
			for (MediaPlayerListener listener : listeners)
				listener.onPositionChanged(mediaPlayer, position);
		}

		@Override
		public void onCustomAction(String command, Bundle extras) {
			// "closePlayer" is the only custom action handled.
			if ("closePlayer".equals(command))
				close();
		}

		@Override
		public boolean onMediaButtonEvent(Intent event) {
			KeyEvent ke = event.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			boolean hasMedia = (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_PAUSED
					|| currentItem != null && playlist.position != 1);
			return hasMedia && !keysLocked && ke.getAction() == KeyEvent.ACTION_DOWN ? handleMediaKey(ke) : false;
		}
	}
}
