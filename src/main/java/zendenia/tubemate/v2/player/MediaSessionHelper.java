/*
 * Creates one shared instance on first use. bind does nothing without a session; otherwise it
 * gives the activity a controller for that session and, when a playlist is passed, sets the
 * session's queue title to the playlist's name.
 */
package zendenia.tubemate.v2.player;

import android.app.Activity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import zendenia.tubemate.model.Playlist;

/**
 * Hands the player's media session to an activity, so that the media keys pressed while it is in
 * front reach the player, and names the session's queue after the playlist.
 */
public class MediaSessionHelper {
	private static MediaSessionHelper instance;

	public static MediaSessionHelper getInstance() {
		if (instance == null)
			instance = new MediaSessionHelper();
		return instance;
	}

	public void bind(Activity activity, Playlist playlist, MediaSessionCompat session) {
		if (session == null)
			return;
		MediaControllerCompat.setMediaController(activity, new MediaControllerCompat(activity, session));
		if (playlist != null)
			session.setQueueTitle(playlist.name);
	}
}
