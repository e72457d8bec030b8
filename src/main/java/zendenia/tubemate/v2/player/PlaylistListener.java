/*
 * A single callback with no arguments, so a listener has to read the playlists again itself.
 */
package zendenia.tubemate.v2.player;

/**
 * Notified when PlaylistManager's playlists change.
 */
public interface PlaylistListener {

  void onPlaylistsChanged();

}
