/*
 * Stand-in for the tooltip-guide library that no registry serves: the tip's text, colour and
 * place, as the callers set them. Shown by f.a.h through guide.overlay.GuideOverlay.
 */
package f.a;

/** The tip: background colour, title, text and its gravity around the target. */
public class g {
	int color = 0xFFCC0000;
	String title, text;
	int gravity;

	public g a(int color) {
		this.color = color;
		return this;
	}

	public g a(String title) {
		this.title = title;
		return this;
	}

	public g b(String text) {
		this.text = text;
		return this;
	}

	public g c(int gravity) {
		this.gravity = gravity;
		return this;
	}
}
