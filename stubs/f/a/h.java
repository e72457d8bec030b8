/*
 * Stand-in for the tooltip-guide library that no registry serves: one tip over one view that goes
 * on a tap, shown through guide.overlay.GuideOverlay.
 */
package f.a;

import android.app.Activity;
import android.view.View;

import guide.overlay.GuideOverlay;

/** Builds and shows one tip; b() takes it away. */
public class h {
	/** What ends the tip: a tap. */
	public enum b_2 { CLICK }

	private final Activity activity;
	private g tip = new g();
	private c_2 overlay = new c_2();
	private GuideOverlay shown;

	private h(Activity activity) {
		this.activity = activity;
	}

	public static h b(Activity activity) {
		return new h(activity);
	}

	public h b(b_2 motion) {
		return this;
	}

	public h b(g tip) {
		this.tip = tip;
		return this;
	}

	public h b(c_2 overlay) {
		this.overlay = overlay;
		return this;
	}

	/** Shows the tip over target; a tap on the target still reaches it. */
	public h a(View target) {
		shown = new GuideOverlay(activity, tip.color, overlay.color)
				.addStep(new GuideOverlay.Step(target, null, tip.title, tip.text, true, overlay.listener, tip.gravity))
				.show(activity);
		return this;
	}

	public void b() {
		if (shown != null) shown.dismiss();
		shown = null;
	}
}
