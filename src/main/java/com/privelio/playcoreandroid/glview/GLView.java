/*
 * Hosts the game on a GLSurfaceView whose renderer hands the surface size to the engine's init and
 * drives one engine update per drawn frame.
 */
package com.privelio.playcoreandroid.glview;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.privelio.pizzaboy.PizzaBoyNative;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface: the engine draws into it from the renderer's thread.
 */
public class GLView extends GLSurfaceView
{
	public GLView(Context context)
	{
		super(context);
		setRenderer(new Renderer());
	}
	
	static class Renderer implements GLSurfaceView.Renderer
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}
		
		/**
		 * Runs on each size change, including on a recreated surface, so init may be called more
		 * than once.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			PizzaBoyNative.init(width, height);
		}
		
		public void onDrawFrame(GL10 gl)
		{
			PizzaBoyNative.update();
		}
	}
}
