package com.privelio.playcoreandroid.glview;

import android.opengl.GLSurfaceView;
import android.os.Build;

public class GLutil
{
	/**
	 * GLSurfaceView can keep its EGL context while paused from Android 3.0 (API 11) on.
	 */
	public static boolean canPreserveEGLContext()
	{
		return Build.VERSION.SDK_INT >= 11;
	}
	
	public static void preserveEGLContext(GLSurfaceView view)
	{
		view.setPreserveEGLContextOnPause(true);
	}
}
