/*
 * Stand-in for the GREE platform's user (the platform is not served): the signed-in local user.
 */
package net.talveren.asdk.api;

public class GreeUser
{
    private final String id;

    public GreeUser(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
