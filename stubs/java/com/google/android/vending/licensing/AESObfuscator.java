/*
 * Stand-in for the licensing library's obfuscator (the library is not served from a registry).
 * The policy stand-in stores no licence answer, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
