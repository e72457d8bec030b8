package zendenia.tubemate;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.valrolin.util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
	@Test public void prefs() {
		PrefsHelper p = PrefsHelper.getInstance(RuntimeEnvironment.getApplication(), null);
		assertEquals("TubeMate", RuntimeEnvironment.getApplication().getString(zendenia.tubemate.v4.R.string.app_name));
	}
}
