/*
 * Stand-in for the GREE platform's logger (the platform is not served): writes to the Android log.
 */
package net.talveren.asdk.core;

import android.util.Log;

public class GLog
{
    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }
}
