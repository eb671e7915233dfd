/*
 * Stand-in for the GREE platform's leaderboards (the platform is not served): plain and in
 * memory. Each leaderboard made with the constructor is on the "service"; every score posted to
 * it is kept in the order it came.
 */
package net.talveren.asdk.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.auth.Authorizer;

import org.apache.http.HeaderIterator;

public class Leaderboard
{
    public interface LeaderboardListener
    {
        void onSuccess(int startIndex, int total, Leaderboard[] entries);

        void onFailure(int status, HeaderIterator headers, String response);
    }

    public interface ScoreListener
    {
        void onSuccess(Score[] entries);

        void onFailure(int status, HeaderIterator headers, String response);
    }

    public interface SuccessListener
    {
        void onSuccess();

        void onFailure(int status, HeaderIterator headers, String response);
    }

    public static class Score
    {
        private final long score;

        Score(long score)
        {
            this.score = score;
        }

        public long getScore()
        {
            return score;
        }
    }

    private static final List<Leaderboard> service = new ArrayList<Leaderboard>();

    private final String id;
    private final String name;
    private final List<Score> scores = new ArrayList<Score>();

    public Leaderboard(String id, String name)
    {
        this.id = id;
        this.name = name;
        service.add(this);
    }

    public String getId()
    {
        return id;
    }

    public static void logLeaders(Leaderboard[] entries)
    {
        for (Leaderboard entry : entries)
        {
            if (entry != null)
                Log.d("Leaderboard", entry.id + ": " + entry.name + ", " + entry.scores.size() + " scores");
        }
    }

    /** start is 1-based. */
    public static void loadLeaderboards(int start, int count, LeaderboardListener listener)
    {
        if (!Authorizer.isAuthorized())
        {
            listener.onFailure(401, Service.noHeaders(), "Not signed in");
            return;
        }
        listener.onSuccess(start, service.size(), Service.page(service, start, count).toArray(new Leaderboard[0]));
    }

    /**
     * With one local user and no clock on this stand-in, selector and period choose nothing: the
     * scores from startIndex (1-based) on are given in the order they were posted.
     */
    public static void getScore(String lid, int selector, int period, int startIndex, int count,
            ScoreListener listener)
    {
        Leaderboard board = find(lid);
        if (board == null)
        {
            listener.onFailure(404, Service.noHeaders(), "No leaderboard " + lid);
            return;
        }
        listener.onSuccess(Service.page(board.scores, startIndex, count).toArray(new Score[0]));
    }

    public static void createScore(String lid, long score, SuccessListener listener)
    {
        Leaderboard board = find(lid);
        if (!Authorizer.isAuthorized() || board == null)
        {
            listener.onFailure(board == null ? 404 : 401, Service.noHeaders(), "No score kept for " + lid);
            return;
        }
        board.scores.add(new Score(score));
        listener.onSuccess();
    }

    private static Leaderboard find(String lid)
    {
        for (Leaderboard board : service)
        {
            if (board.id.equals(lid))
                return board;
        }
        return null;
    }
}
