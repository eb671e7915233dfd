/*
 * Stand-in for the GREE platform's error dialog (the platform is not served): a plain dialog
 * saying that a request to the service failed.
 */
package net.talveren.asdk.api.ui;

import android.app.AlertDialog;
import android.content.Context;

public class AsyncErrorDialog
{
    private final Context context;

    public AsyncErrorDialog(Context context)
    {
        this.context = context;
    }

    public void show()
    {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage("The request to the service failed.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
