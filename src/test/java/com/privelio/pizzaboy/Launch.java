/*
 * Starts the activity without answering the licence check and prints the title, message and button
 * labels of the dialog that comes up, for reading by eye; it asserts nothing.
 */
package com.privelio.pizzaboy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would and prints what the screen shows:
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start()
	{
		Robolectric.buildActivity(PizzaBoyActivity.class).setup();
		// Idling lets the dialog posted during startup appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ShadowAlertDialog shown = shadowOf(dialog);
		System.out.println("Title:   " + shown.getTitle());
		System.out.println("Message: " + shown.getMessage());
		System.out.println("Buttons: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
				+ " | " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}
}
