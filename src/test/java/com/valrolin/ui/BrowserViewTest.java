/*
 * Robolectric tests of the browser helpers on a plain activity whose content is a FrameLayout.
 * They cover full-screen video through FullScreenChromeClient, tabs through
 * MultiPagePreviewManager's preview overlay, JavaScript dialogs through DialogChromeClient with
 * and without a DialogConfig, and the cookie-clearing thread. JS results are checked through a
 * ResultReceiver that records getResult, and through Robolectric's wasCancelled for results
 * settled by cancel.
 */
package com.valrolin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.FrameLayout;

import com.valrolin.ui.e.BaseWebView;
import com.valrolin.ui.e.DialogChromeClient;
import com.valrolin.ui.e.DialogConfig;
import com.valrolin.ui.e.FullScreenChromeClient;
import com.valrolin.ui.pager.MultiPagePreviewManager;
import com.valrolin.ui.pager.PagerResources;
import com.valrolin.util.WebUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserViewTest {
	private Activity activity;
	private FrameLayout root;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
	}

	@Test
	public void fullScreenVideoShowsOverTheWindowAndHidesFromTheWebView() {
		BaseWebView web = new BaseWebView(activity);
		root.addView(web);
		web.setWebChromeClient(new FullScreenChromeClient(activity, web));
		final boolean[] hidden = {false};
		View video = new FrameLayout(activity);

		// The second argument is the custom view callback; hideCustomView has to call it, and
		// hidden records that it did.
		web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertTrue(web.isCustomViewShown());
		// The video ends up inside a container added to the decor view, hence parent of parent,
		// and the window carries FLAG_FULLSCREEN until the view is hidden.
		assertSame(activity.getWindow().getDecorView(), video.getParent().getParent());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		web.hideCustomView();
		assertTrue(hidden[0]);
		assertFalse(web.isCustomViewShown());
		assertNull(video.getParent());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void tabsAreAddedAndRemovedThroughThePreviewCards() {
		// The pager's numbers name the resources aapt pinned.
		assertEquals(PagerResources.Id.btn_add, zendenia.tubemate.v4.R.id.btn_add);
		assertEquals(PagerResources.Layout.default_preview_item, zendenia.tubemate.v4.R.layout.default_preview_item);

		final List<String> events = new ArrayList<String>();
		BaseWebView first = new BaseWebView(activity);
		root.addView(first, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout overlay = new FrameLayout(activity);
		root.addView(overlay);
		// Runs the main looper's queued work so the views are attached and laid out before show()
		// is called.
		shadowOf(Looper.getMainLooper()).idle();

		MultiPagePreviewManager tabs = new MultiPagePreviewManager(activity, overlay, first, new MultiPagePreviewManager.PreviewCallback() {
			public View createPage() { return new BaseWebView(activity); }
			public void onPageRemoved(View view, int index) { events.add("removed " + index); }
			public void onPageChanged(View view, int pageCount, int position) { events.add("page " + position + "/" + pageCount); }
			public boolean canRemovePage(View view) { events.add("kept"); return true; }
		});
		tabs.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// The add button adds a page and selects it, which is reported as "page 1/2", meaning
		// position 1 of 2 pages.
		overlay.findViewById(zendenia.tubemate.v4.R.id.btn_add).performClick();
		assertEquals(1, tabs.getCurrentPosition());
		assertEquals("page 1/2", events.get(0));

		// With true, the page is removed with no canRemovePage query. With false on the last page,
		// canRemovePage runs ("kept") and page 0 of 1 is reported again with no onPageRemoved, so
		// that page stays.
		tabs.removePage(1, true);
		tabs.removePage(0, false);
		assertEquals("[page 1/2, removed 1, page 0/1, kept, page 0/1]", events.toString());
	}

	@Test
	public void jsConfirmIsAnsweredByTheDialogOrLeftToTheWebView() {
		final List<Boolean> answers = new ArrayList<Boolean>();
		JsResult.ResultReceiver receiver = r -> answers.add(r.getResult());
		final boolean[] enabled = {true};
		DialogChromeClient chrome = new DialogChromeClient(activity);
		BaseWebView web = new BaseWebView(activity);

		// With no DialogConfig set, onJsConfirm returns false and leaves the dialog to the
		// WebView.
		assertFalse(chrome.onJsConfirm(web, "http://a.test/", "Leave?", new JsResult(receiver)));

		chrome.setDialogConfig(new DialogConfig() {
			public boolean isDialogEnabled() { return enabled[0]; }
			public String getTitle() { return "Page"; }
		});
		assertTrue(chrome.onJsConfirm(web, "http://a.test/", "Leave?", new JsResult(receiver)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button confirms the result; the receiver records true once the looper has
		// run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[true]", answers.toString());

		enabled[0] = false;
		JsResult unanswered = new JsResult(receiver);
		assertTrue(chrome.onJsConfirm(web, "http://a.test/", "Leave?", unanswered));
		// While dialogs are disabled, no new dialog appears, since the latest is still the earlier
		// one, and the confirm is cancelled at once.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		assertTrue(shadowOf(unanswered).wasCancelled());
	}

	@Test
	public void clearingCookiesReportsAndEndsItsThread() throws Exception {
		final List<Boolean> answers = new ArrayList<Boolean>();
		// The lambda receives the thread's outcome; join waits up to ten seconds, after which the
		// thread must have ended and reported true.
		WebUtils.CookieClearThread clear = new WebUtils.CookieClearThread(activity, v -> answers.add(v));
		clear.start();
		clear.join(10000);
		assertFalse(clear.isAlive());
		assertEquals("[true]", answers.toString());
	}

	@Test
	public void everyOtherJsDialogIsSettledByBackOrWhenDisabled() {
		final List<Boolean> answers = new ArrayList<Boolean>();
		JsResult.ResultReceiver receiver = r -> answers.add(r.getResult());
		final boolean[] enabled = {true};
		DialogChromeClient chrome = new DialogChromeClient(activity);
		BaseWebView web = new BaseWebView(activity);
		chrome.setDialogConfig(new DialogConfig() {
			public boolean isDialogEnabled() { return enabled[0]; }
			public String getTitle() { return "Page"; }
		});

		// Back closes the alert and the before-unload dialog.
		JsResult alert = new JsResult(receiver), unload = new JsResult(receiver);
		assertTrue(chrome.onJsAlert(web, "http://a.test/", "Hi", alert));
		// cancel() stands in for Back here, and it must cancel both the alert result and the
		// before-unload result.
		ShadowAlertDialog.getLatestDialog().cancel();
		assertTrue(chrome.onJsBeforeUnload(web, "http://a.test/", "Leave?", unload));
		ShadowAlertDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alert).wasCancelled());
		assertTrue(shadowOf(unload).wasCancelled());

		// Disabled: the alert and the unload go on, the prompt is cancelled.
		enabled[0] = false;
		JsPromptResult prompt = new JsPromptResult(receiver);
		assertTrue(chrome.onJsAlert(web, "http://a.test/", "Hi", new JsResult(receiver)));
		assertTrue(chrome.onJsPrompt(web, "http://a.test/", "Name?", "", prompt));
		assertTrue(chrome.onJsBeforeUnload(web, "http://a.test/", "Leave?", new JsResult(receiver)));
		// While disabled, the alert and the before-unload are confirmed, giving the two trues, and
		// the prompt is cancelled; every call still returns true.
		assertEquals("[true, true]", answers.toString());
		assertTrue(shadowOf(prompt).wasCancelled());
	}
}
