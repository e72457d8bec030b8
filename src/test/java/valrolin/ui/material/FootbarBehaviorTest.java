/*
 * Checks that the footer behavior hides the footer after it has been scrolled down past its own
 * height and shows it again on any scroll up. Each step calls onNestedPreScroll directly, then
 * runs the main looper so the slide can finish. The assertions cover the listener calls, the final
 * visibility and the translation.
 */
package valrolin.ui.material;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FootbarBehaviorTest {
	/** The footer leaves once the page has scrolled down by more than its height, and comes back on the first scroll up. */
	@Test public void footerHidesOnScrollDownAndReturnsOnScrollUp() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		CoordinatorLayout parent = new CoordinatorLayout(activity);
		View footer = new View(activity);
		parent.addView(footer);
		// Laying the footer out from 400 to 456 gives it a height of 56 pixels. The scroll total
		// must pass that height, and the hidden footer ends up translated by it.
		footer.layout(0, 400, 320, 456);
		// Records the listener calls in the order they happen, so one string comparison checks
		// both which calls came and that none repeated.
		final List<String> told = new ArrayList<>();
		FootbarBehavior behavior = new FootbarBehavior();
		behavior.setListener(new FootbarVisibilityListener() {
			public void onHide(View view) { told.add("hide"); }
			public void onShow(View view) { told.add("show"); }
		});
		// One array is passed to every call; the test never checks what ends up in it.
		int[] consumed = new int[2];

		// 30 pixels is still under the 56-pixel height, so nothing has been reported yet.
		behavior.onNestedPreScroll(parent, footer, parent, 0, 30, consumed);
		assertEquals(0, told.size());
		// After this call the total is 60, past 56. The third call then shows that scrolling
		// further while hidden reports no second hide.
		behavior.onNestedPreScroll(parent, footer, parent, 0, 30, consumed);
		behavior.onNestedPreScroll(parent, footer, parent, 0, 30, consumed);
		// Advancing the main looper by a second lets posted and animated work finish before
		// visibility and translation are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[hide]", told.toString());
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(56f, footer.getTranslationY(), 0.1f);

		// A 5-pixel scroll up, far less than the height, is enough to bring the footer back.
		behavior.onNestedPreScroll(parent, footer, parent, 0, -5, consumed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[hide, show]", told.toString());
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(0f, footer.getTranslationY(), 0.1f);
	}
}
