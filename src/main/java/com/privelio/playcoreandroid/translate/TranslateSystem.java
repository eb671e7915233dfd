package com.privelio.playcoreandroid.translate;

import android.content.Context;

import com.privelio.pizzaboy.R;

/**
 * The device language and the texts of the app's dialogs in it. load must run before any of them
 * is read.
 */
public class TranslateSystem
{
	public static String areYouSure;
	public static String deleteBoxYes;
	public static String deleteBoxCancel;
	
	private static String iso3Lang;
	
	public static void load(Context c)
	{
		iso3Lang = c.getResources().getConfiguration().locale.getISO3Language();
		
		areYouSure = c.getString(R.string.are_you_sure);
		deleteBoxYes = c.getString(R.string.delete_box_yes);
		deleteBoxCancel = c.getString(R.string.delete_box_cancel);
	}
	
	/**
	 * The ISO 639-2 code of the device language, for example "kor" or "jpn".
	 */
	public static String getISO3Lang()
	{
		return iso3Lang;
	}
}
