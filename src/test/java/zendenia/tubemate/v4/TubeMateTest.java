package zendenia.tubemate.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.helpers.PermissionManager;

/** The main screen as the user starts its jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TubeMateTest {
	private Application app;

	@Before public void setUp() throws Exception {
		Field f = PrefsHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		AppConfig.wakeReceiver = null;
		AppConfig.initialize(app);
		shadowOf(app).grantPermissions(PermissionManager.REQUIRED_PERMISSIONS);
		ShadowSettings.setCanDrawOverlays(true);
	}

	@Test public void typedAddressIsLoaded() {
		TubeMate t = Robolectric.buildActivity(TubeMate.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TextView url = t.findViewById(R.id.toolbar_url);
		url.setText("example.org/page");
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(t.webView);
		assertEquals("http://example.org/page", shadowOf((WebView) t.webView).getLastLoadedUrl());
	}
}
