/*
 * Stand-in for the licensing library's server-managed policy (the library is not served from a
 * registry). The licence server stand-in always refuses, so there is no answer to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
