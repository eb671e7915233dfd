/*
 * Passes gamepad key and motion events to the OUYA controller API and, for key events, also
 * reports each recognised button to the native side as a fixed index with the caller's action and
 * the sending device id. All methods are static and no state is kept between calls.
 */
package com.privelio.playcoreandroid.ouya;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.privelio.pizzaboy.PizzaBoyNative;

import tv.ouya.console.api.OuyaController;

public class OuyaSystem {
	/**
	 * Has an empty body, so calling it only makes the JVM load and initialise this class.
	 */
	public static void load() {}
	
	public static boolean onKey(int keyCode, KeyEvent event, int action) {
		// The OUYA API sees every key first, whatever the action or key code, and its result is
		// what this method returns; the native calls below never change it.
		boolean ret = OuyaController.onKeyDown(keyCode, event);
		// Every native call gets this id along with the index and action, which are passed through
		// as given.
		int device = event.getDeviceId();

            // Map controller key codes to the native button indices
            switch (keyCode) {
                // The A, B, X and Y buttons are mapped to indices 0, 3, 1 and 2.
                case KeyEvent.KEYCODE_BUTTON_A:
                    PizzaBoyNative.ouyaButtonInput(0, action, device);
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    PizzaBoyNative.ouyaButtonInput(1, action, device);
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    PizzaBoyNative.ouyaButtonInput(2, action, device);
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    PizzaBoyNative.ouyaButtonInput(3, action, device);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    PizzaBoyNative.ouyaButtonInput(4, action, device);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    PizzaBoyNative.ouyaButtonInput(5, action, device);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    PizzaBoyNative.ouyaButtonInput(6, action, device);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    PizzaBoyNative.ouyaButtonInput(7, action, device);
                    break;
                case KeyEvent.KEYCODE_MENU:
                    // Menu uses a separate pause entry point with index 14, following face buttons
                    // 0 to 3, D-pad 4 to 7 and shoulder, trigger and stick buttons 8 to 13.
                    PizzaBoyNative.ouyaButtonInputPause(14, action, device);
                    break;
                // L1
                case KeyEvent.KEYCODE_BUTTON_L1:
                    PizzaBoyNative.ouyaButtonInput(8, action, device);
                    break;
                // R1
                case KeyEvent.KEYCODE_BUTTON_R1:
                    PizzaBoyNative.ouyaButtonInput(11, action, device);
                    break;
                // L3
                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    PizzaBoyNative.ouyaButtonInput(10, action, device);
                    break;
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    PizzaBoyNative.ouyaButtonInput(13, action, device);
                    break;
                // L2
                case KeyEvent.KEYCODE_BUTTON_L2:
                    PizzaBoyNative.ouyaButtonInput(9, action, device);
                    break;
                // R2
                case KeyEvent.KEYCODE_BUTTON_R2:
                    PizzaBoyNative.ouyaButtonInput(12, action, device);
                    break;
            }
		// A key not listed above makes no native call but still reaches the OUYA API.
		return ret;
	}

	public static boolean onGenericMotionEvent(MotionEvent event) {
		// Motion events go only to the OUYA API, with nothing sent to the native side here.
		return OuyaController.onGenericMotionEvent(event);
	}
}
