/*
 * Shrinks the font of a TextView until its text fits the height it has. initialize records the
 * starting text size, and onMeasure, onTextChanged and onSizeChanged each call refitText with a
 * height. refitText measures at most the first five characters at the starting size and keeps that
 * size if they fit. If they don't, it binary-searches a smaller pixel size.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView
{
	private Paint mTestPaint;
	private float defaultTextSize;
	
	public FontFitTextView(Context context)
	{
		super(context);
		initialize();
	}
	
	public FontFitTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	private void initialize()
	{
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
		// defaultTextSize is the upper limit; refitText never sets a size above it.
		defaultTextSize = getTextSize();
	}
	
	private void refitText(String text, int textHeight)
	{
		Rect bounds = new Rect();
		
		if ((textHeight > 0) && !text.isEmpty())
		{
			// Padding comes out of the height, so a height of 60 with 5 top and 5 bottom leaves a
			// target of 50.
			int targetHeight = textHeight - getPaddingBottom() - getPaddingTop();
			
			// With two pixels or less to work with, the current size is kept.
			if (targetHeight <= 2)
				return;
			
			// Measure at most the first five characters.
			int measureEnd = Math.min(5, text.length());
			
			mTestPaint.set(this.getPaint());
			mTestPaint.setTextSize(defaultTextSize);
			mTestPaint.getTextBounds(text, 0, measureEnd, bounds);
			if (bounds.height() <= targetHeight)
			{
				setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
				return;
			}
			
			// Otherwise, we have to shrink the font size just until it fits.
			float hi = defaultTextSize;
			float lo = 2;
			GlobalMonkey.getSingleton().print("22 hi " + hi + " lo " + lo);
			
			// Do a binary search for the correct font size. Stop when hi and lo are within
			// 1/2 pixels of each other.
			final float threshold = 0.5f;
			// Halves the range between lo and hi until they are within 0.5. For example, hi 40 and
			// lo 2 first tries 21 and then narrows from whichever half it lands in.
			while ((hi - lo) > threshold)
			{
				float size = (hi + lo) / 2;
				mTestPaint.setTextSize(size);
				mTestPaint.getTextBounds(text, 0, measureEnd, bounds);
				if (bounds.height() >= targetHeight)
					hi = size; // too big
				else
					lo = size; // too small
			}
			GlobalMonkey.getSingleton().print("hi " + hi + " lo " + lo);
			// lo is the last size that measured under the target, or 2 if no probe did.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
		}
		return;
	}
	
	// ------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int measuredHeight = getMeasuredHeight();
		refitText(this.getText().toString(), parentHeight);
		// The width comes from the parent's spec whatever its mode, and the height keeps the
		// measured value.
		this.setMeasuredDimension(parentWidth, measuredHeight);
	}
	
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
	{
		refitText(text.toString(), this.getHeight());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w != oldw || h != oldh)
		{
			refitText(this.getText().toString(), h);
		}
	}
}
