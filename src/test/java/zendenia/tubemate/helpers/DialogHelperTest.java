/*
 * Checks that a dialog built through DialogHelper with a "don't show again" key stores the ticked
 * checkbox in PrefsHelper under that key, so the next request for the same key shows no dialog and
 * calls the listener at once.
 */
package zendenia.tubemate.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import zendenia.tubemate.v2.fragment.HistoryFragmentTest;
import zendenia.tubemate.v4.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogHelperTest {
	/** A ticked "don't show again" is kept, and the next time the answer comes at once without a dialog. */
	@Test public void dontShowAgainSkipsTheNextDialog() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// Nulling the static instance makes the getInstance call below build a new PrefsHelper for
		// this activity instead of reusing one from an earlier test.
		HistoryFragmentTest.reset(PrefsHelper.class);
		PrefsHelper.getInstance(activity, null);
		final List<String> answers = new ArrayList<>();
		// Each answer is recorded as "which/isChecked", so both calls can be checked as plain
		// strings.
		DialogHelper.CheckBoxDialogListener listener = new DialogHelper.CheckBoxDialogListener() {
			public void onConfirm(int which, boolean isChecked) {
				answers.add(which + "/" + isChecked);
			}
		};
		DialogHelper helper = new DialogHelper(activity);

		AlertDialog dialog = helper.newBuilder().setTitle(R.string.warning_cap).setMessage("Go on?", "l.test_warn", listener)
				.setPositiveButton(android.R.string.ok).show();
		assertEquals("Go on?", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper, so the listener and the stored flag
		// are in place before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + DialogInterface.BUTTON_POSITIVE + "/true]", answers.toString());
		assertTrue(PrefsHelper.currentInstance().getBoolean("l.test_warn", false));

		// With the key already stored, show() returns null rather than a dialog, and the listener
		// is called straight away with BUTTON_NEUTRAL and false, as the next line checks.
		assertNull(helper.newBuilder().setMessage("Go on?", "l.test_warn", listener).setPositiveButton(android.R.string.ok).show());
		assertEquals(DialogInterface.BUTTON_NEUTRAL + "/false", answers.get(1));
	}
}
