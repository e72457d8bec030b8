/*
 * Applies a chosen locale to a context's resources and returns a wrapper around that same context.
 */
package zendenia.tubemate;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources show the given locale (the UI language chosen in the settings).
 */
public class LanguageWrapper extends ContextWrapper {

	public LanguageWrapper(Context base) {
		super(base);
	}

	/**
	 * A null locale, or the one the context already shows, leaves the context as it is.
	 */
	public static ContextWrapper wrap(Context context, Locale locale) {
		// A copy is made, so the current configuration changes only through updateConfiguration.
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		if (locale != null && !locale.equals(conf.locale)) {
			conf.locale = locale;
			// This updates the base context's Resources in place, so the change reaches that
			// context as well, not only the wrapper.
			context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
		}
		return new LanguageWrapper(context);
	}
}
