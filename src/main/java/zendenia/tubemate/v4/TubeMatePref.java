/*
 * An activity with no layout of its own: SettingsFragment fills the content area. The fragment is
 * added only on a fresh start, because a recreated activity gets its fragment back from saved
 * state.
 */
package zendenia.tubemate.v4;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LanguageWrapper;
import zendenia.tubemate.v2.fragment.SettingsFragment;

/**
 * The settings screen: hosts SettingsFragment, in the UI language chosen in the settings.
 */
public class TubeMatePref extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped before it is attached, so every resource this activity looks
		// up comes in AppConfig.locale.
		super.attachBaseContext(LanguageWrapper.wrap(base, AppConfig.locale));
	}
}
