package com.privelio.playcoreandroid.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Page and event tracking. No analytics service can be had here, so each page and event is
 * written to the log under the tag "AnalyticsSystem" with the tracking id and version.
 */
public class AnalyticsSystem
{
	private static Context context;
	private static String trackingId;
	private static String version;
	
	public static void load(Context c)
	{
		context = c;
	}
	
	public static void start(String id, String appVersion)
	{
		trackingId = id;
		version = appVersion;
		Log.i("AnalyticsSystem", "start " + trackingId + " " + version);
	}
	
	public static void trackPage(String page)
	{
		Log.i("AnalyticsSystem", trackingId + " " + version + " page: " + page);
	}
	
	public static void trackEvent(String category, String action, String label, int value)
	{
		Log.i("AnalyticsSystem", trackingId + " " + version + " event: " + category + ", " + action
				+ ", " + label + ", " + value);
	}
}
