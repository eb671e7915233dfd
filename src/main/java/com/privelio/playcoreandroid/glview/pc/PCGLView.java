package com.privelio.playcoreandroid.glview.pc;

import android.content.Context;

import com.privelio.playcoreandroid.glview.GLView;

/**
 * The game's surface on devices that cannot keep the EGL context while paused: the context is
 * made anew on resume, and the renderer's init on the new surface lets the engine rebuild.
 */
public class PCGLView extends GLView
{
	public PCGLView(Context context)
	{
		super(context);
	}
}
