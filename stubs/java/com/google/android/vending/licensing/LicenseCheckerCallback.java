/*
 * Stand-in for the licensing library's callback interface (the library is not served from a
 * registry). The licence check answers through one of these three methods.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow(int policyReason);

    void dontAllow(int policyReason);

    void applicationError(int errorCode);
}
