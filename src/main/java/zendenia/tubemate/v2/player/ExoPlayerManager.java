/*
 * Plays a list of videos with ExoPlayer inside a host container view, picking one stream per item
 * by itag with fallbacks and merging a separate audio stream where one is found. playUris shows
 * the view and calls preparePlayer, which builds the player on demand, turns the URI arrays into
 * one media source and only then registers the headset, network and call listeners that pause
 * playback. The host's onStart/onResume/onPause/onStop release and rebuild the player, carrying
 * window index and position across in fields. The class also drives the orientation lock, mute
 * button and a volume bar kept in step with the system music volume.
 */
package zendenia.tubemate.v2.player;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.ViewUtils;
import com.valrolin.ui.VerticalSeekBar;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.helpers.NetworkReceiver;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

import java.io.IOException;
import java.util.ArrayList;

public class ExoPlayerManager extends BroadcastReceiver implements View.OnClickListener, Player.EventListener, com.google.android.exoplayer2.ui.PlayerControlView.VisibilityListener {

  /**
   * Shared by all instances and handed to the HTTP data source factory; each new player gets its
   * own meter in preparePlayer instead.
   */
  private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

  /**
   * Bound to the looper of the thread that builds the manager; it runs media source events, volume
   * observer callbacks and the delayed view release.
   */
  private Handler handler = new Handler();
  private Activity activity;
  private ViewGroup container;
  private PlayerView playerView;
  private View progressBar;
  private DataSource.Factory dataSourceFactory;

  /**
   * Parallel arrays: audioUris[i] is merged with videoUris[i], or is null when that video plays
   * alone. preparePlayer indexes audioUris by the positions of videoUris, so both must have the
   * same length.
   */
  private Uri[] videoUris, audioUris;
  /**
   * Kept in the same order as the built sources so onTracksChanged can index it by period; onStop
   * sets it to null.
   */
  private ArrayList<VideoInfo> items;
  public SimpleExoPlayer player;
  private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
  /**
   * Handed to setRequestedOrientation by stopPlayback; -1 is
   * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, and it changes only when playUris runs while
   * locked.
   */
  private int savedOrientation = -1;
  /**
   * Scratch window reused by getWindow in releasePlayer and onTimelineChanged.
   */
  private Timeline.Window window;
  /**
   * Written by releasePlayer and read back only when a new player is built while isTimelineStatic
   * is set.
   */
  private int windowIndex;
  /**
   * In milliseconds, or C.TIME_UNSET when the saved window was not seekable or the timeline was
   * empty.
   */
  private long position;
  private com.google.android.exoplayer2.source.MediaSourceEventListener eventListener;
  /**
   * True from playUris until stopPlayback; the lifecycle methods act only while it is set, and the
   * delayed view release only once it is clear.
   */
  public boolean isPlaying = false;
  /**
   * preparePlayer builds and prepares sources only while this is set; it is cleared after prepare
   * and by onPlayerError.
   */
  private boolean needsPrepare;
  private boolean isTimelineStatic;
  /**
   * Last state from onPlayerStateChanged; onReceive pauses only when it is STATE_READY.
   */
  private int playbackState;
  private PlayerControlListener listener;

  private IntentFilter headsetFilter;
  private NetworkReceiver networkReceiver;
  private TextView titleView, descriptionView;
  private ImageView lockButton, muteButton;
  private VerticalSeekBar volumeBar;

  private VolumeObserver volumeObserver;
  private PhoneStateListener phoneStateListener;

  /**
   * Starts false; onClick flips it and stores it in preferences, and playUris forces landscape
   * while it is set.
   */
  private boolean locked;

  /**
   * Only builds the filter and listeners; registering them waits until preparePlayer first
   * prepares a source.
   */
  public ExoPlayerManager(Activity activity, ViewGroup container, PlayerControlListener listener) {
    this.activity = activity;
    this.container = container;
    this.listener = listener;

    this.window = new Timeline.Window();

    initReceivers();
  }

  /**
   * The order matters: muteButton must be assigned before VolumeObserver is built, since its
   * constructor sets the mute icon, and the observer must exist before the bar reads its percent.
   */
  public void bindControls(ViewGroup controls) {
    lockButton = (ImageView) controls.findViewById(R.id.player_screen_lock);
    lockButton.setOnClickListener(this);
    if (!locked) lockButton.setImageResource(R.drawable.ic_screen_rotate);

    controls.findViewById(R.id.player_repeat).setVisibility(View.GONE);
    controls.findViewById(R.id.player_shuffle).setVisibility(View.GONE);
    controls.findViewById(R.id.player_list).setVisibility(View.GONE);

    titleView = (TextView) controls.findViewById(R.id.player_title);
    descriptionView = (TextView) controls.findViewById(R.id.player_description);

    muteButton = (ImageView) controls.findViewById(R.id.player_mute);
    muteButton.setOnClickListener(this);
    volumeObserver = new VolumeObserver();
    // Registered on every bind; releaseViewListeners unregisters it.
    volumeObserver.registerObserver();

    volumeBar = (VerticalSeekBar) controls.findViewById(R.id.player_volume);
    volumeBar.setOnSeekBarChangeListener(volumeListener);
    volumeBar.setProgress(volumeObserver.readVolumePercent());

  }

  /**
   * Null checks let this run more than once; unregistering the observer stops it from posting
   * updates to the dropped views.
   */
  private void releaseViewListeners() {
    if (lockButton != null) {
      lockButton.setOnClickListener(null);
      lockButton = null;
    }

    if (muteButton != null) {
      muteButton.setOnClickListener(null);
      muteButton = null;
    }

    if (volumeObserver != null) {
      volumeObserver.unregisterObserver();
      volumeObserver = null;
    }

    if (volumeBar != null) {
      volumeBar.setOnSeekBarChangeListener(null);
      volumeBar = null;
    }
  }

  /**
   * Final teardown: the player, view and receivers are released first because they still use
   * activity; after this the instance cannot be reused, since activity and window are null.
   */
  public void release() {
    releasePlayer();
    releasePlayerView();
    destroyReceivers();
    activity = null;
    container = null;
    listener = null;
    window = null;
  }

  @Override
  public void onClick(View v) {
    // The progress bar also routes clicks here, but no case matches its id, so those clicks do
    // nothing.
    switch (v.getId()) {
      case R.id.player_mute:
        volumeObserver.toggleMute();
        break;
      case R.id.player_screen_lock:
        // Unlocking hands orientation back to the system; locking forces landscape and swaps the
        // icon to match.
        if (locked) {
          locked = false;
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          lockButton.setImageResource(R.drawable.ic_screen_rotate);
        } else {
          locked = true;
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          lockButton.setImageResource(R.drawable.ic_screen_lock_land);
        }
        // commit() writes the preference synchronously.
        PrefsHelper.currentInstance().putBoolean("l.pld", locked).commit();
        break;
    }
  }

  /**
   * The HTTP user agent is the default one reported by a throwaway WebView;
   * DefaultDataSourceFactory sends http(s) URIs to the HTTP factory and handles other schemes
   * itself.
   */
  private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
    DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
    WebView dummy = new WebView(activity);
    return new DefaultDataSourceFactory(activity, bandwidthMeter, new DefaultHttpDataSourceFactory(dummy.getSettings().getUserAgentString(), bandwidthMeter));
  }

  public void setPlaylist(ArrayList<VideoInfo> list, int itag) {
    this.items = list;
    ArrayList<Uri> videos = new ArrayList<>();
    ArrayList<Uri> audios = new ArrayList<>();

    // Requested itag first, then fallbacks
    int[] searchTags = new int[]{
        itag, 18, 134, 36, 133, 160
    };
    // Example: with itag 22 the search order is 22, 18, 134, 36, 133, 160, and the first format an
    // item has wins. An item with none of these adds no entry to either list.
    for (VideoInfo vi : list) {
      collectUris(vi, videos, audios, searchTags);

    }

    Uri[] videoUris = new Uri[videos.size()];
    Uri[] audioUris = new Uri[audios.size()];
    videos.toArray(videoUris);
    audios.toArray(audioUris);
    playUris(videoUris, audioUris);
  }

  /**
   * Each successful call adds exactly one entry to both videos and audios, a URI or null, which
   * keeps the two lists the same length for preparePlayer.
   */
  private void collectUris(VideoInfo vi, ArrayList<Uri> videos, ArrayList<Uri> audios, int[] searchTags) {
    StreamFormat streamFormat;
    for (int tag : searchTags) {
      streamFormat = vi.getFormat(tag);
      if (streamFormat != null) {
        videos.add(Uri.parse(streamFormat.url));

        // A nonzero result is used as the itag of a separate audio stream for this video tag; 0
        // skips the audio lookup.
        int aItag = DownloadManager.getDashAudioItag(tag);
        if (aItag != 0) {
          streamFormat = vi.getFormat(aItag);
          if (streamFormat == null) streamFormat = vi.getFormat(DownloadManager.audioItag);
          if (streamFormat != null) {
            audios.add(Uri.parse(streamFormat.url));
            return;
          }
        }
        // Reached when no audio itag applies or neither audio format exists; the null marks a
        // video that plays without merging.
        audios.add(null);
        break;
      }
    }
  }

  /**
   * Clearing isTimelineStatic means a newly built player skips the saved seek and prepare resets
   * position and state, so a new list starts at its default position.
   */
  public void playUris(Uri[] videoUris, Uri[] audioUris) {

    this.isTimelineStatic = false;

    // Created lazily; stopPlayback may drop it ten seconds after playback ends.
    if (playerView == null) createPlayerView();

    // Still in the container while a video plays, so it is added only once.
    if (playerView.getParent() == null) container.addView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    container.setVisibility(View.VISIBLE);
    isPlaying = true;

    // stopPlayback hides the surface, so it is shown again on every call.
    playerView.getVideoSurfaceView().setVisibility(View.VISIBLE);
    playerView.requestFocus();

    // Only a locked session saves an orientation for stopPlayback to restore.
    if (locked) {
      savedOrientation = activity.getResources().getConfiguration().orientation;
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    this.videoUris = videoUris;
    this.audioUris = audioUris;
    this.needsPrepare = true;
    preparePlayer(true);
  }

  /**
   * Inflated with no parent, so playUris supplies the layout params when it adds the view; the
   * controls live inside the PlayerView, so it is passed to bindControls.
   */
  private void createPlayerView() {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    playerView = (PlayerView) inflater.inflate(R.layout.v3_main_exoplayer, null);
    playerView.setControllerVisibilityListener(this);
    bindControls(playerView);

    progressBar = playerView.findViewById(R.id.exoview_progress_bar);
    progressBar.setOnClickListener(this);

  }

  /**
   * releasePlayerView does not remove the view from the container; stopPlayback does that first.
   */
  private void releasePlayerView() {
    if (playerView != null) {
      progressBar.setOnClickListener(null);
      progressBar = null;
      playerView.setControllerVisibilityListener(null);
      playerView = null;
      releaseViewListeners();
    }
  }

  private void preparePlayer(boolean playWhenReady) {
    // A fresh player is built after every releasePlayer. The saved windowIndex and position are
    // reapplied only when isTimelineStatic is set.
    if (player == null) {

      // Each new player gets its own meter and an adaptive track selector.
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
          new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
      trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(activity, videoTrackSelectionFactory);

      player = new SimpleExoPlayer.Builder(activity).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter)
          .setLoadControl(new com.google.android.exoplayer2.DefaultLoadControl()).build();
      playerView.setPlayer(player);

      // The seek runs before prepare; prepare below then passes false for resetPosition and
      // resetState, so the restored position survives.
      if (isTimelineStatic) {
        if (position == C.TIME_UNSET) {
          player.seekToDefaultPosition(windowIndex);
        } else {
          player.seekTo(windowIndex, position);
        }
      }
      player.addListener(ExoPlayerManager.this);

      // Rebuilt with each player from the shared meter; extractorSource needs this and
      // eventListener, so sources can only be built after this block.
      dataSourceFactory = createDataSourceFactory(true);
      eventListener = new com.google.android.exoplayer2.source.MediaSourceEventListener() {
        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId id, com.google.android.exoplayer2.source.LoadEventInfo info,
            com.google.android.exoplayer2.source.MediaLoadData data, IOException error, boolean wasCanceled) {
          // Load errors are ignored
        }
      };
      // A fresh player has no source even when the URIs are unchanged, for example after onPause
      // or onStop released it.
      needsPrepare = true;
    }
    // Applied on every call, so lifecycle restores come back paused while playUris starts playing.
    player.setPlayWhenReady(playWhenReady);

    if (needsPrepare) {
      ArrayList<MediaSource> sources = new ArrayList<>();
      MediaSource videoSource;
      // Example: videoUris [v0, v1] with audioUris [a0, null] gives [Merging(v0, a0), v1], wrapped
      // in a ConcatenatingMediaSource; a single source is used directly.
      for (int i = 0; i < videoUris.length; i++) {
        videoSource = extractorSource(videoUris[i]);
        if (audioUris[i] != null) {
          sources.add(new MergingMediaSource(videoSource, extractorSource(audioUris[i])));
        } else sources.add(videoSource);
      }
      MediaSource mediaSource;
      if (sources.size() == 1) mediaSource = sources.get(0);
      else {
        MediaSource[] s = new MediaSource[sources.size()];
        sources.toArray(s);
        mediaSource = new ConcatenatingMediaSource(s);
      }

      player.prepare(mediaSource, !isTimelineStatic, !isTimelineStatic);
      needsPrepare = false;

      // Runs only after a real prepare; releasePlayer unregisters the receivers each time the
      // player goes away.
      if (listener != null) listener.onControlsShown();
      registerReceivers();
    }
  }

  /**
   * Builds a progressive source with the default extractors for one URI and attaches the ignoring
   * load-error listener on handler.
   */
  private MediaSource extractorSource(Uri uri) {
    MediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory,
        new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
    source.addEventListener(handler, eventListener);
    return source;
  }

  /**
   * Does nothing when there is no player. Example: in window 2 of a seekable timeline at 42000 ms
   * it saves windowIndex 2 and position 42000, which the next rebuilt player seeks to if the
   * timeline was static.
   */
  public void releasePlayer() {
    if (player != null) {
      windowIndex = player.getCurrentWindowIndex();
      position = C.TIME_UNSET;
      Timeline timeline = player.getCurrentTimeline();
      if (!timeline.isEmpty()) {
        Timeline.Window currentWindow = timeline.getWindow(windowIndex, window);
        if (currentWindow.isSeekable) position = player.getCurrentPosition();
      }
      player.stop();
      player.release();
      player = null;

      trackSelector = null;
      eventListener = null;

      // Receivers are registered only between prepare and here, the span in which player is set,
      // so their pausePlayback calls find a player.
      unregisterReceivers();
      ViewUtils.setFullScreen(activity, false);
    }
  }

  /**
   * Needs playerView, so it must follow a playUris; the view is kept for ten seconds so a new
   * playUris can reuse it.
   */
  public void stopPlayback() {
    releasePlayer();
    container.removeView(playerView);
    container.setVisibility(View.GONE);
    isPlaying = false;
    playerView.getVideoSurfaceView().setVisibility(View.GONE);
    // savedOrientation is still -1 unless a locked playUris stored one.
    activity.setRequestedOrientation(savedOrientation);

    if (listener != null) listener.onControlsHidden();

    // Drop the player view later unless playback has started again
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The runnable is never cancelled; if playUris ran in the meantime, isPlaying is true and
        // the view is kept.
        if (!isPlaying) {
          releasePlayerView();
          System.gc();
        }
      }
    }, 10000L);
  }

  /**
   * Uses player without a null check, so it may only be called while a player exists.
   */
  public void pausePlayback() {
    player.setPlayWhenReady(false);
  }

  /**
   * Above API 23 the player lives from onStart to onStop; at or below it, from onResume to
   * onPause. Both restore paused.
   */
  public void onStart() {
    if (isPlaying) {
      if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) preparePlayer(false);
    }
  }

  public void onResume() {
    if (isPlaying) {
      // On newer versions this also rebuilds the player if it is missing at resume.
      if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23 || player == null) preparePlayer(false);
    }
  }

  public void onPause() {
    if (isPlaying) {
      if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23) releasePlayer();
    }
  }

  public void onStop() {
    if (isPlaying) {
      if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) releasePlayer();
    }
    // Runs even when nothing plays; once items is null, onTracksChanged no longer updates the
    // title.
    items = null;
  }

  /**
   * Shown controls clear the system UI flags; hidden controls switch to sticky immersive
   * fullscreen. INVISIBLE changes nothing.
   */
  @Override
  public void onVisibilityChange(int visibility) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if (visibility == View.VISIBLE) playerView.setSystemUiVisibility(0);
      else if (visibility == View.GONE)
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

  }

  /**
   * onControlsShown fires after each prepare, and onControlsHidden after stopPlayback.
   */
  public interface PlayerControlListener {
    void onControlsShown();

    void onControlsHidden();
  }

  /**
   * The next preparePlayer reads isTimelineStatic to decide whether to reapply the saved position and
   * which flags to pass. Exceptions are only logged.
   */
  @Override
  public void onTimelineChanged(Timeline timeline, int reason) {
    try {
      // Only the last window is checked; an empty timeline counts as not static.
      isTimelineStatic = !timeline.isEmpty() && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
    } catch (Exception e) {
      Logger.logError(e);
    }
  }

  /**
   * getCurrentPeriodIndex() indexes items directly, so items must line up with the sources built from them.
   */
  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
    if (player != null && items != null) {
      VideoInfo vi = items.get(player.getCurrentPeriodIndex());
      titleView.setText(vi.channel);
      descriptionView.setText(Sites.formatUrl(vi.type, 3, vi.id));
    }
  }

  @Override
  public void onIsLoadingChanged(boolean isLoading) {

  }

  /**
   * playbackState also gates the pause in onReceive. STATE_ENDED goes through stopPlayback, which
   * releases the player.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    this.playbackState = playbackState;
    if (playbackState == Player.STATE_READY) {
      progressBar.setVisibility(View.GONE);
      // Fullscreen only while ready and set to play; buffering leaves fullscreen and shows the
      // spinner.
      ViewUtils.setFullScreen(activity, playWhenReady);
    } else if (playbackState == Player.STATE_BUFFERING) {
      progressBar.setVisibility(View.VISIBLE);
      ViewUtils.setFullScreen(activity, false);
    } else if (playbackState == Player.STATE_ENDED) {
      // The end of the whole list ends the session, including the release of the player.
      stopPlayback();
    }
  }

  @Override
  public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
    // A later preparePlayer on the same player then skips re-preparing; only a newly built player
    // sets the flag again.
    needsPrepare = false;
  }

  @Override
  public void onPositionDiscontinuity(int reason) {

  }

  /**
   * Covers wired headsets and Bluetooth; below HONEYCOMB_MR2 it listens for the legacy headset
   * action string instead of the BluetoothHeadset constant.
   */
  private void initReceivers() {
    headsetFilter = new IntentFilter();
    headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    headsetFilter.addAction("android.bluetooth.headset.action.AUDIO_STATE_CHANGED");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      headsetFilter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
    } else {
      headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
      headsetFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    }
    headsetFilter.setPriority(100000);

    networkReceiver = new NetworkReceiver(activity, new NetworkReceiver.NetworkChangeListener() {
      @Override
      public void onNetworkChanged(int oldNetwork, int newNetwork) {
        // Any switch to a network other than Wi-Fi pauses, as does losing the connection.
        if (newNetwork != ConnectivityManager.TYPE_WIFI) pausePlayback();
      }

      @Override
      public void onDisconnected() {
        pausePlayback();
      }
    });

    phoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        // Only ringing pauses; failures are logged so the listener keeps working.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
          // Incoming call: pause playback
          try {
            pausePlayback();
          } catch (Exception e) {
            Logger.logError(e);
          }
        }
        super.onCallStateChanged(state, incomingNumber);
      }
    };
  }

  /**
   * After this, registerReceivers would fail, so it belongs only in release.
   */
  private void destroyReceivers() {
    unregisterReceivers();
    headsetFilter = null;
    networkReceiver = null;
    phoneStateListener = null;
  }

  private void registerReceivers() {
    // Each registration has its own try, so one failure does not skip the rest; the network
    // receiver call is not wrapped and its exceptions propagate.
    try {
      activity.registerReceiver(this, headsetFilter);
    } catch (Exception e) {
      Logger.logError(e);
    }
    networkReceiver.register(activity);
    try {
      ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
          .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    } catch (Exception e) {
      Logger.logError(e);
    }
  }

  /**
   * Failures are swallowed, since unregistering something not registered throws; this lets
   * releasePlayer and destroyReceivers both call it.
   */
  private void unregisterReceivers() {
    try {
      activity.unregisterReceiver(this);
    } catch (Exception ie) {
    }
    try {
      networkReceiver.unregister(activity);
    } catch (Exception ie) {
    }
    try {
      ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
          .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    } catch (Exception e) {
    }
  }

  /**
   * Each recognized action is mapped to a state integer; -2 matches no connection state, so other
   * intents never pause. A wired unplug reports state 0, the same value as STATE_DISCONNECTED, so
   * it also pauses while ready.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    int status = -2;
    if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
      status = (intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE));
    } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
      status = intent.getExtras().getInt("state");
    } else if (action.equals(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ? "android.bluetooth.headset.action.STATE_CHANGED" : BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
      status = (intent.getExtras().getInt(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ? "android.bluetooth.headset.extra.STATE" : BluetoothProfile.EXTRA_STATE));
    } else if (action.equals("android.bluetooth.headset.extra.AUDIO_STATE")) {
      status = intent.getIntExtra("android.bluetooth.headset.extra.AUDIO_STATE", -2);
    }

    // Pause when the audio output is disconnected during playback
    if (status == BluetoothProfile.STATE_DISCONNECTED && playbackState == Player.STATE_READY) pausePlayback();
  }

  private SeekBar.OnSeekBarChangeListener volumeListener = new VolumeSeekListener();

  private class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Programmatic setProgress from the observer lands here too, but setVolumePercent skips a
      // percent equal to the cached volume, so no feedback loop forms.
      if (seekBar == volumeBar) volumeObserver.setVolumePercent(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
  }

  /**
   * Mirrors the music stream volume, as a percent from 0 to 100, into the bar and mute icon; build
   * it only after muteButton is bound.
   */
  public class VolumeObserver extends ContentObserver {

    private AudioManager audioManager;
    /**
     * Last percent seen; savedVolume is -1 unless toggleMute has muted and saved a percent.
     */
    int volume = 0;
    int savedVolume = -1;

    public VolumeObserver() {
      // Change callbacks are delivered through handler.
      super(handler);
      audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      volume = readVolumePercent();
      muteButton.setImageResource(volume == 0 ? R.drawable.ic_volume_off_white_24dp : R.drawable.ic_volume_up_white_24dp);
    }

    @Override
    public boolean deliverSelfNotifications() {
      // Changes made through this observer's own resolver calls are not reported back.
      return false;
    }

    @Override
    public void onChange(boolean selfChange) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The icon switches to off at 0 and back to on only when the previous percent was 0.
          int newVolume = readVolumePercent();
          if (newVolume == 0) {
            muteButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
          } else if (volume == 0) {
            muteButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
          }
          volume = newVolume;
          volumeBar.setProgress(volume);
        }
      });
    }

    public void registerObserver() {
      // notifyForDescendants is true, so any Settings.System change triggers onChange, not only
      // volume.
      activity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    public void unregisterObserver() {
      activity.getApplicationContext().getContentResolver().unregisterContentObserver(this);
    }

    public int readVolumePercent(){
      int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Example: max 15 and current 7 gives round(46.67) = 47.
      return Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / maxVolume);
    }

    /**
     * Compares against the cached percent, not the live volume. Example: 47% of max 15 gives
     * round(7.05) = 7; flag 0 shows no system volume UI.
     */
    public void setVolumePercent(int percent) {
      if (percent != volume) {
        int newVolume = Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent/100f);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
      }
    }

    /**
     * Three cases: audible volume is saved and set to 0; when already at 0 with nothing saved, the
     * raw stream index 1, the lowest step, is set; when a percent is saved, it is restored and
     * cleared.
     */
    public void toggleMute() {
      if (savedVolume == -1) {
        if (volume != 0) {
          savedVolume = volume;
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

}
