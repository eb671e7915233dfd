package com.privelio.pizzaboy;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Starts the activity and passes the licence check as the tests need it. */
final class GameScreen
{
	/** Started activity behind the check: allow, or applicationError when errorCode is not 0. */
	static ActivityController<PizzaBoyActivity> start(int errorCode) throws InterruptedException
	{
		ActivityController<PizzaBoyActivity> controller = Robolectric.buildActivity(PizzaBoyActivity.class).setup();
		PizzaBoyActivity activity = controller.get();
		LicenseCheckerCallback callback = ReflectionHelpers.getField(activity, "licenseCallback");
		if (errorCode == 0)
			callback.allow(0);
		else
			callback.applicationError(errorCode);
		for (int i = 0; i < 100 && root(activity) == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	static RelativeLayout root(PizzaBoyActivity activity)
	{
		return ReflectionHelpers.getField(activity, "rootLayout");
	}

	/** What the engine stand-in printed while the task ran. */
	static String engineCalls(Runnable task)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try
		{
			task.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			System.setErr(err);
		}
		return out.toString();
	}
}
