/*
 * Scrim drawing over the system window insets for a RelativeLayout, matching the frame and linear
 * variants. The drawable comes from the insetForeground attribute, fitSystemWindows records the
 * insets and enables drawing if a drawable exists, and draw then covers each inset band with it.
 */
package com.zenrivel.songslknew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	/**
	 * Null when the attribute is absent, which disables painting in draw.
	 */
	private Drawable scrim;
	/**
	 * Stays null until fitSystemWindows delivers insets.
	 */
	private Rect insets;
	/**
	 * Shared by all four bands to avoid a new Rect per draw.
	 */
	private Rect tempRect = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reads the frame layout's styleable, so insetForeground works the same here.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		
		if(typedArray == null)
			return;
		
		scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		typedArray.recycle();
		// Drawing remains disabled until fitSystemWindows sees insets and a scrim.
		setWillNotDraw(true);
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy, so later edits to the passed Rect don't reach the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		
		// Returning true consumes the insets at this view.
		return true;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The scrim is painted after the children, over them.
		super.draw(canvas);
		
		final int width = getWidth();
		final int height = getHeight();
		
		if(insets != null && scrim != null) {
			final int saveCount = canvas.save();
			// Undoes the scroll offset so the bands keep to the visible edges.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top
			tempRect.set(0, 0, width, insets.top);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			
			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			
			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			
			// Right
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			
			canvas.restoreToCount(saveCount); // Restore original clip & translation
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(scrim != null) {
			// Attached views get invalidations from the drawable; the link is removed on detach.
			scrim.setCallback(this);
		}
	}	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(scrim != null) {
			scrim.setCallback(null);
		}
	}

	public interface InsetsCallback {
		// Intentionally empty
	}
	
	/**
	 * Keeps the callback; the interface declares no methods.
	 */
	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}
}
