/*
 * Stand-in for Firebase Remote Config, which is not served and whose service cannot be reached
 * here: every fetch fails, so the app takes its own fallback config source, and nothing fetched
 * is ever activated.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig instance;

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public Task<Void> fetch(long cacheExpirationSeconds) {
		// Fails at once with a plain Exception; the real fetch can succeed or report throttling.
		return Tasks.forException(new Exception("remote config service unavailable"));
	}

	public boolean activateFetched() {
		return false;
	}

	/** Nothing is ever activated, so no key is held. */
	public Set<String> getKeysByPrefix(String prefix) {
		return new TreeSet<String>();
	}

	public String getString(String key) {
		return "";
	}
}
