/*
 * Shows the engine's yes-or-cancel delete question as a dialog on the UI thread and reports the
 * chosen button back to the engine.
 */
package com.privelio.playcoreandroid.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.privelio.pizzaboy.PizzaBoyNative;
import com.privelio.playcoreandroid.translate.TranslateSystem;

/**
 * Dialogs the engine asks for. Their answer goes back to the engine through onAlertClosed: 1 for
 * yes, 0 for cancel.
 */
public class ApplicationSystem
{
	/**
	 * Set by load; showDeleteDialog needs it both to reach the UI thread and as the dialog's
	 * context, so load must come first.
	 */
	private static Activity activity;
	
	public static void load(Activity a)
	{
		activity = a;
	}
	
	public static void showDeleteDialog()
	{
		// Posting to the UI thread lets this be called from any thread, since dialogs must be
		// built and shown there.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Not cancelable, so Back or an outside touch cannot close it; it closes only
				// through one of the two buttons, and each sends an answer.
				new AlertDialog.Builder(activity)
						.setTitle(TranslateSystem.areYouSure)
						.setCancelable(false)
						.setPositiveButton(TranslateSystem.deleteBoxYes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										PizzaBoyNative.onAlertClosed(1);
									}
								})
						.setNegativeButton(TranslateSystem.deleteBoxCancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										PizzaBoyNative.onAlertClosed(0);
									}
								}).create().show();
			}
		});
	}
}
