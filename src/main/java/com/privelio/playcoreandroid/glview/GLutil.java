package com.privelio.playcoreandroid.glview;

import android.opengl.GLSurfaceView;
import android.os.Build;

public class GLutil
{
	/**
	 * GLSurfaceView can keep its EGL context while paused from Android 3.0 (Honeycomb) on.
	 */
	public static boolean canPreserveEGLContext()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static void preserveEGLContext(GLSurfaceView view)
	{
		view.setPreserveEGLContextOnPause(true);
	}
}
