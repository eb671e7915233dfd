package com.privelio.playcoreandroid.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws texts into bitmaps for the engine. load must run first.
 */
public class TextSystem
{
	private static Paint paint;
	
	public static void load()
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(20);
	}
	
	/**
	 * The bitmap is as wide as the text and as high as the font's line.
	 */
	public static Bitmap getTextBitmap(String string)
	{
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(string)));
		int height = Math.max(1, metrics.bottom - metrics.top);
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(string, 0, -metrics.top, paint);
		return bitmap;
	}
}
