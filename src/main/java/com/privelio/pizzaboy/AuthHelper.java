package com.privelio.pizzaboy;

import android.app.Activity;
import android.util.Log;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.auth.Authorizer;

public class AuthHelper
{

	private static AuthHelper instance;

	static Authorizer.AuthorizeListener authorizeListener;

	private Authorizer.UpdatedLocalUserListener updatedUserListener;
	private Authorizer.LogoutListener logoutListener;

	private AuthHelper()
	{
		initListeners();
	}

	public static AuthHelper getInstance()
	{
		if (instance == null)
		{
			instance = new AuthHelper();
		}
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	/**
	 * Initialize callbacks. Authorization has a series of required callbacks.
	 */
	private void initListeners()
	{
		authorizeListener = new Authorizer.AuthorizeListener()
		{
			public void onError()
			{
				Log.e("AuthHelper", "LOGIN: Error");
			}

			public void onCancel()
			{
				Log.e("AuthHelper", "LOGIN: Cancel");
			}

			@Override
			public void onAuthorized()
			{
				Log.e("AuthHelper", "LOGIN: Success");
				AchievementHelper.getInstance().loadAchievements(1,
						25);
				LeaderboardHelper.getInstance().loadLeaderboards(1,
						25);
			}
		};

		logoutListener = new Authorizer.LogoutListener()
		{

			@Override
			public void onLogout()
			{
				Log.e("AuthHelper", "LOG OUT: Logging out...");
			}

			@Override
			public void onError()
			{
				Log.e("AuthHelper", "LOG OUT: Some error occured.");
			}

			@Override
			public void onCancel()
			{
				Log.e("AuthHelper", "LOG OUT: Cancel");
			}
		};

		updatedUserListener = new Authorizer.UpdatedLocalUserListener()
		{

			@Override
			public void onUpdateLocalUser()
			{
				Log.e("AuthHelper", "LOGIN: Userupdate");
			}
		};
	}

	/**
	 * Shows the login fields in order to perform authorization.
	 */

	public void showLogin(Activity activity)
	{
		if (!Authorizer.isAuthorized())
		{

			Authorizer.authorize(activity, authorizeListener,
					updatedUserListener);
		}
	}

	/**
	 * Logs out of the user.
	 */

	public void logOut(Activity activity)
	{
		if (Authorizer.isAuthorized())
		{
			Authorizer.directLogout(activity, logoutListener,
					authorizeListener, updatedUserListener);
		}
	}

	/**
	 * Checks if a user is signed in using two different checks and returns the
	 * result after an AND operation.
	 * 
	 * @return true if user is signed in. false if not.
	 */
	public boolean isReallyAuthorized()
	{
		return (Authorizer.isAuthorized() && GreePlatform.getLocalUser() != null);
	}

	/**
	 * Checks if the user is authorized using Gree's builtin method.
	 * 
	 * @return true if authorized, otherwise false
	 */
	public boolean isAuthorized()
	{
		return Authorizer.isAuthorized();
	}

	/**
	 * @return the signed-in user's id, or null while the local user is not known
	 */
	public String getUserID()
	{
		GreeUser user = GreePlatform.getLocalUser();
		return user != null ? user.getId() : null;
	}
}
