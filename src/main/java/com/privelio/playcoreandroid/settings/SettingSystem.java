/*
 * Gives the engine typed get and set calls over one SharedPreferences object, which load must
 * supply before any other call.
 */
package com.privelio.playcoreandroid.settings;

import android.content.SharedPreferences;

/**
 * The engine's settings, kept in the app's preferences. Each set is written at once.
 */
public class SettingSystem
{
	private static SharedPreferences preferences;
	
	public static void load(SharedPreferences p)
	{
		preferences = p;
	}
	
	/**
	 * Returns 1 or 0 for the native side.
	 */
	public static int getBoolSetting(String name)
	{
		// Missing keys read as the type's zero value: false, 0, 0.0 or the empty string.
		return preferences.getBoolean(name, false) ? 1 : 0;
	}
	public static void setBoolSetting(String name, boolean value)
	{
		// commit writes to storage before returning rather than in the background, so each set is
		// stored by the time the call ends.
		preferences.edit().putBoolean(name, value).commit();
	}
	public static float getFloatSetting(String name)
	{
		return preferences.getFloat(name, 0.0f);
	}
	public static void setFloatSetting(String name, float value)
	{
		preferences.edit().putFloat(name, value).commit();
	}
	public static int getIntSetting(String name)
	{
		return preferences.getInt(name, 0);
	}
	public static void setIntSetting(String name, int value)
	{
		preferences.edit().putInt(name, value).commit();
	}
	public static String getStringSetting(String name)
	{
		return preferences.getString(name, "");
	}
	public static void setStringSetting(String name, String value)
	{
		preferences.edit().putString(name, value).commit();
	}
}
