/*
 * Stand-in for the GREE platform's entry point (the platform, a sign-in and social service, is
 * not served): plain and in memory, it keeps the signed-in local user.
 */
package net.talveren.asdk.api;

import android.app.Activity;
import android.util.Log;

public class GreePlatform
{
    private static GreeUser localUser;

    public static void activityOnCreate(Activity activity, boolean restore)
    {
        Log.d("GreePlatform", "activityOnCreate " + activity.getClass().getSimpleName());
    }

    public static GreeUser getLocalUser()
    {
        return localUser;
    }

    public static void setLocalUser(GreeUser user)
    {
        localUser = user;
    }
}
