package com.privelio.pizzaboy;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

public class PizzaBoyApplication extends Application
{
	private static PizzaBoyApplication instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	public static Context getContextObject()
	{
		return instance;
	}

	/**
	 * duration is in seconds; anything longer than a short toast's 2 seconds shows a long one.
	 */
	public static void notificationToast(String title, String message, int duration)
	{
		Toast.makeText(instance, title + "\n" + message,
				duration > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
