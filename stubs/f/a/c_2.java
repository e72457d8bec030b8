/*
 * Stand-in for the tooltip-guide library that no registry serves: the dimmed layer under the tip
 * and what a tap on it does. Shown by f.a.h through guide.overlay.GuideOverlay.
 */
package f.a;

import android.view.View;

/** The layer over the screen; its listener runs on a tap. */
public class c_2 {
	int color = 0x66000000;
	View.OnClickListener listener;

	public c_2 a(View.OnClickListener listener) {
		this.listener = listener;
		return this;
	}
}
