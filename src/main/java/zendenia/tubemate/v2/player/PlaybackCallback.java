package zendenia.tubemate.v2.player;

/**
 * Notified when playback of the current media completes.
 */
public interface PlaybackCallback {

  void onCompletion();

}
