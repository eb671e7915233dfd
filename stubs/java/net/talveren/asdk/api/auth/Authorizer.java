/*
 * Stand-in for the GREE platform's sign-in (the platform is not served): signing in succeeds at
 * once with a new access token and a local user with an id of its own, and tells the listeners;
 * logging out clears both.
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;

import java.util.UUID;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;

public class Authorizer
{
    public interface AuthorizeListener
    {
        void onAuthorized();

        void onError();

        void onCancel();
    }

    public interface UpdatedLocalUserListener
    {
        void onUpdateLocalUser();
    }

    public interface LogoutListener
    {
        void onLogout();

        void onError();

        void onCancel();
    }

    private static String accessToken;

    public static boolean isAuthorized()
    {
        return accessToken != null;
    }

    public static String getOAuthAccessToken()
    {
        return accessToken;
    }

    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener userListener)
    {
        accessToken = UUID.randomUUID().toString();
        GreePlatform.setLocalUser(new GreeUser(UUID.randomUUID().toString()));
        userListener.onUpdateLocalUser();
        listener.onAuthorized();
    }

    /**
     * The service would offer a new sign-in after the logout through the two last listeners; this
     * stand-in only logs out.
     */
    public static void directLogout(Activity activity, LogoutListener listener,
            AuthorizeListener authorizeListener, UpdatedLocalUserListener userListener)
    {
        accessToken = null;
        GreePlatform.setLocalUser(null);
        userListener.onUpdateLocalUser();
        listener.onLogout();
    }
}
