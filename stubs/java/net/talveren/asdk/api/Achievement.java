/*
 * Stand-in for the GREE platform's achievements (the platform is not served): plain and in
 * memory. Each achievement made with the constructor is on the "service"; unlocking is kept.
 */
package net.talveren.asdk.api;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.auth.Authorizer;

import org.apache.http.HeaderIterator;

/**
 * Unlocking and loading answer 401 with no headers unless Authorizer reports a sign-in; loading
 * otherwise returns a 1-based page of the shared list, with the list's full size as the total.
 */
public class Achievement
{
    public interface AchievementListUpdateListener
    {
        void onSuccess(int total, int startIndex, Achievement[] list);

        void onFailure(int status, HeaderIterator headers, String response);
    }

    public interface AchievementChangeListener
    {
        void onSuccess();

        void onFailure(int status, HeaderIterator headers, String response);
    }

    private static final List<Achievement> service = new ArrayList<Achievement>();

    private final String id;
    private final String name;
    private boolean unlocked = false;

    public Achievement(String id, String name)
    {
        this.id = id;
        this.name = name;
        service.add(this);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isUnlocked()
    {
        return unlocked;
    }

    public void unlock(AchievementChangeListener listener)
    {
        if (!Authorizer.isAuthorized())
        {
            listener.onFailure(401, Service.noHeaders(), "Not signed in");
            return;
        }
        unlocked = true;
        listener.onSuccess();
    }

    /** start is 1-based. */
    public static void loadAchievements(int start, int count, AchievementListUpdateListener listener)
    {
        if (!Authorizer.isAuthorized())
        {
            listener.onFailure(401, Service.noHeaders(), "Not signed in");
            return;
        }
        listener.onSuccess(service.size(), start, Service.page(service, start, count).toArray(new Achievement[0]));
    }
}
