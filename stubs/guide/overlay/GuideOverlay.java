/*
 * Stand-in for the tooltip-guide library that no registry serves (f.a.*, GuideBuilder): a plain
 * overlay that dims the screen, frames one target view at a time with a tip beside it, and goes on
 * a tap. Written from the app's callers only.
 */
package guide.overlay;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The shown guide: its steps are shown one after another over the activity's window.
 */
public class GuideOverlay extends FrameLayout {

	/** One target: a tap on it goes to the view itself when passThrough is set. */
	public static class Step {
		final View target;
		final View.OnClickListener targetClick, onClick;
		final String title, text;
		final boolean passThrough;
		final int gravity;

		public Step(View target, View.OnClickListener targetClick, String title, String text, boolean passThrough,
				View.OnClickListener onClick, int gravity) {
			this.target = target;
			this.targetClick = targetClick;
			this.title = title;
			this.text = text;
			this.passThrough = passThrough;
			this.onClick = onClick;
			this.gravity = gravity;
		}
	}

	private final List<Step> steps = new ArrayList<>();
	private final TextView tip;
	private final Paint dim = new Paint(), frame = new Paint();
	private final Rect hole = new Rect();
	private int index;

	public GuideOverlay(Activity activity, int highlightColor, int overlayColor) {
		super(activity);
		setWillNotDraw(false);
		dim.setColor(overlayColor);
		frame.setColor(highlightColor);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		tip = new TextView(activity);
		tip.setBackgroundColor(highlightColor);
		tip.setTextColor(Color.WHITE);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		tip.setPadding(pad, pad, pad, pad);
		addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public GuideOverlay addStep(Step step) {
		steps.add(step);
		return this;
	}

	/** Adds itself over the activity's whole window and shows the first step. */
	public GuideOverlay show(Activity activity) {
		((ViewGroup) activity.getWindow().getDecorView()).addView(this,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		showStep();
		return this;
	}

	/** Goes to the next step, or closes after the last one. */
	public void next() {
		index++;
		if (index < steps.size()) showStep();
		else dismiss();
	}

	/** Closes the guide; a second call does nothing. */
	public void dismiss() {
		index = steps.size();
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
	}

	private void showStep() {
		Step s = steps.get(index);
		tip.setText(s.title == null ? s.text : s.title + "\n" + s.text);
		requestLayout();
		invalidate();
	}

	/** The current target's bounds in this overlay's coordinates. */
	private Rect targetRect() {
		int[] own = new int[2], at = new int[2];
		View target = steps.get(index).target;
		getLocationInWindow(own);
		target.getLocationInWindow(at);
		hole.set(at[0] - own[0], at[1] - own[1], at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
		return hole;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (index >= steps.size()) return;
		Rect rt = targetRect();
		int gravity = steps.get(index).gravity, w = tip.getMeasuredWidth(), h = tip.getMeasuredHeight();
		int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK, vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		// LEFT puts the tip's right edge at the target's right edge, RIGHT its left edge at the
		// target's left edge, anything else centres it; TOP puts it above the target, else below.
		int x = horizontal == Gravity.LEFT ? rt.right - w : horizontal == Gravity.RIGHT ? rt.left : rt.centerX() - w / 2;
		int y = vertical == Gravity.TOP ? rt.top - h : rt.bottom;
		if (y + h > getHeight()) y = rt.top - h;
		x = Math.max(0, Math.min(x, getWidth() - w));
		y = Math.max(0, Math.min(y, getHeight() - h));
		tip.layout(x, y, x + w, y + h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (index >= steps.size()) return;
		Rect rt = targetRect();
		canvas.drawRect(0, 0, getWidth(), rt.top, dim);
		canvas.drawRect(0, rt.bottom, getWidth(), getHeight(), dim);
		canvas.drawRect(0, rt.top, rt.left, rt.bottom, dim);
		canvas.drawRect(rt.right, rt.top, getWidth(), rt.bottom, dim);
		canvas.drawRect(rt, frame);
	}

	/**
	 * A tap on a pass-through target reaches the target and calls the step's listener. Any other
	 * tap is kept: on the target it is handed to the step's target listener, then the step's
	 * listener runs and the guide goes on. Listeners run after the touch, since they may close
	 * the guide.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN || index >= steps.size())
			return index < steps.size();
		final Step s = steps.get(index);
		final boolean onTarget = targetRect().contains((int) event.getX(), (int) event.getY());
		post(new Runnable() {
			@Override
			public void run() {
				if (onTarget && !s.passThrough && s.targetClick != null) s.targetClick.onClick(s.target);
				if (s.onClick != null) s.onClick.onClick(s.target);
				if (!onTarget || !s.passThrough) next();
			}
		});
		return !(onTarget && s.passThrough);
	}
}
