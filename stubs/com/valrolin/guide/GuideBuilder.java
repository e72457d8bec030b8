/*
 * Stand-in for the tooltip-guide library that no registry serves: builds a guide of several
 * targets, shown one after another by guide.overlay.GuideOverlay.
 */
package com.valrolin.guide;

import android.app.Activity;
import android.view.View;

import guide.overlay.GuideOverlay;

public class GuideBuilder {
	private final Activity activity;
	private final java.util.List<GuideOverlay.Step> steps = new java.util.ArrayList<>();
	private int highlightColor = 0xFFCC0000, overlayColor = 0x66000000;

	public GuideBuilder(Activity activity) {
		this.activity = activity;
	}

	/** The colour of the tips and of the frame round each target. */
	public GuideBuilder setHighlightColor(int color) {
		highlightColor = color;
		return this;
	}

	/** The colour laid over the rest of the screen. */
	public GuideBuilder setOverlayColor(int color) {
		overlayColor = color;
		return this;
	}

	/**
	 * A step: with passThrough a tap on target reaches the target itself; otherwise it is handed
	 * to targetClick. onClick runs on any tap of the step.
	 */
	public GuideBuilder addTarget(View target, View.OnClickListener targetClick, String title, String text,
			boolean passThrough, View.OnClickListener onClick) {
		return addTarget(target, targetClick, title, text, passThrough, onClick, 0);
	}

	public GuideBuilder addTarget(View target, View.OnClickListener targetClick, String title, String text,
			boolean passThrough, View.OnClickListener onClick, int gravity) {
		steps.add(new GuideOverlay.Step(target, targetClick, title, text, passThrough, onClick, gravity));
		return this;
	}

	public GuideOverlay show() {
		GuideOverlay overlay = new GuideOverlay(activity, highlightColor, overlayColor);
		for (GuideOverlay.Step s : steps) overlay.addStep(s);
		return overlay.show(activity);
	}
}
