/*
 * Checks that logging a virtual-currency spend still writes a spend_virtual_currency line under
 * the Analytics tag when the item's quality has no row in the format table. Robolectric's
 * ShadowLog captures the log so it can be inspected.
 */
package zendenia.tubemate;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import zendenia.tubemate.model.VideoInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsTrackerTest {
	@Test public void aSpendOfAQualityWithNoFormatRowIsSent() {
		Application app = RuntimeEnvironment.getApplication();
		// a Vimeo profile that the format table has no row for
		new AnalyticsTracker(app, "C", new HashMap<String, String>()).logVirtualCurrencySpend(new VideoInfo(4, "123"), 50174, true, null, app);
		// ShadowLog keeps every log call made in the test, so only the message prefix is matched;
		// the rest of the line is not checked.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("spend_virtual_currency")));
	}
}
