/*
 * Exposes the app's cloud-to-device message permission name as a constant.
 */
package com.privelio.pizzaboy;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.privelio.pizzaboy.permission.C2D_MESSAGE";
    }
}
