/*
 * Turns the stock horizontal bar on its side so that it runs bottom to top. It swaps width and
 * height wherever the base class sizes or measures, and rotates the canvas before the base class
 * draws. Touches never reach the base class: the touch height is mapped straight to progress, and
 * the tracking callbacks are sent from here.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SeekBar drawn and touched vertically: progress 0 at the bottom, max at the top.
 */
public class VerticalSeekBar extends SeekBar
{
	/**
	 * Kept so that onTouchEvent can send the start and stop tracking calls itself, because it
	 * never passes touches to the base class.
	 */
	private OnSeekBarChangeListener _listener = null;

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		_listener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The base class lays its track along its width, so it is handed the height as the width.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base class measured a horizontal bar within the swapped specs, and swapping its
		// result back makes the view tall.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		canvas.rotate(-90);
		// After the rotation, rotated x lands at view y equal to the height minus x, so x 0 is at
		// the bottom and x equal to the height is at the top.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		// the thumb is placed by the swapped size, so it is placed again for the new progress
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (_listener != null)
					_listener.onStartTrackingTouch(this);
				// fall through: a press moves the thumb too
			case MotionEvent.ACTION_MOVE:
				// Example: with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75.
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_listener != null)
					_listener.onStopTrackingTouch(this);
				break;
		}
		// Returns true for every action while enabled, so the rest of the gesture keeps arriving
		// here.
		return true;
	}
}
