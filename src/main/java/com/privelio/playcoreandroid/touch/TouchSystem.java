package com.privelio.playcoreandroid.touch;

import android.view.MotionEvent;

import com.privelio.pizzaboy.PizzaBoyNative;

/**
 * Passes touches to the engine in its 480x320 game units.
 */
public class TouchSystem
{
	public static void onTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		if(action == MotionEvent.ACTION_POINTER_DOWN)
			action = MotionEvent.ACTION_DOWN;
		else if(action == MotionEvent.ACTION_POINTER_UP)
			action = MotionEvent.ACTION_UP;
		
		// Only the pointer that went down or up changed; the others are moves.
		for(int i = 0; i < ev.getPointerCount(); i++)
		{
			PizzaBoyNative.touchInput((float) (ev.getX(i) / PizzaBoyNative.lcdRateX),
					(float) (ev.getY(i) / PizzaBoyNative.lcdRateY),
					i == ev.getActionIndex() ? action : MotionEvent.ACTION_MOVE);
		}
		PizzaBoyNative.submitTouchInput();
	}
}
