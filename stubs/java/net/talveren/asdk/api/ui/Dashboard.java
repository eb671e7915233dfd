/*
 * Stand-in for the GREE platform's dashboard (the platform is not served): a plain dialog that
 * shows the dashboard mode and the parameters it was given.
 */
package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;
import java.util.TreeMap;

public class Dashboard
{
    public static void launch(Activity caller, int mode, TreeMap<String, Object> params)
    {
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet())
            message.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');

        new AlertDialog.Builder(caller)
                .setTitle("Dashboard " + mode)
                .setMessage(message.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
