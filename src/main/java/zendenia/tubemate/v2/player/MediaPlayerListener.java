/*
 * Listener for android.media.MediaPlayer events: video size changes, errors as what/extra codes,
 * session playback state changes and position updates.
 */
package zendenia.tubemate.v2.player;

import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

public interface MediaPlayerListener {
  void onVideoSizeChanged(MediaPlayer mp, int width, int height);

  void onError(MediaPlayer mp, int what, int extra);

  void onSessionChanged(MediaPlayer mp, PlaybackStateCompat state);

  void onPositionChanged(MediaPlayer mp, long position);
}
