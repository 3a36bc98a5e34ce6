package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}. That is, if the insets have non-zero
 * left, top, right or bottom values this layout will draw the scrim drawable along the edge in question.
 * <p>
 * Use this to implement the "scrim" effect for cases such as a non-traditional status bar.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable scrimDrawable;

    private InsetsCallback insetsCallback;

	/**
	 * Used to temporarily hold rectangles for inner bounds values, so that we don't need to reallocate them every time
	 * they're used. This also avoids the need to synchronize on the drawing method.
	 */
	private Rect scrimBounds = new Rect();

	/** Copy of the insets passed to {@link #fitSystemWindows(Rect)}. */
	private Rect insets;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		initAttributes(context, attrs, 0);
	}

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) return;
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		setWillNotDraw(true);
	}

	/**
	 * The scrim is drawn after the children, so it covers the parts of them that lie under the
	 * insets.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Moves to the visible area so the scrim stays fixed on the edges when the content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		// Drawing is turned on only if there is a scrim drawable. initAttributes turned it off
		// until insets arrive.
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The callback lets an animated scrim invalidate this view, and it is removed again on
		// detach.
		if (scrimDrawable != null) scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) scrimDrawable.setCallback(null);
	}

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
