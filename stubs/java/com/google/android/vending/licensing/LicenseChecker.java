/*
 * Stand-in for the licensing library's checker and the licence server behind it (neither can be
 * had here). Every check is refused: checkAccess always answers dontAllow, later on the main
 * thread as a server's answer would come.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker
{
    /** The reason passed to dontAllow: the server found no licence. */
    public static final int NOT_LICENSED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed = false;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                if (!destroyed)
                    callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy()
    {
        Log.d("LicenseChecker", "onDestroy");
        destroyed = true;
    }
}
