/*
 * Part of the GREE platform stand-in (the platform is not served): what its in-memory "service"
 * shares between achievements and leaderboards.
 */
package net.talveren.asdk.api;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicHeaderIterator;

class Service
{
    /** The count entries from start (1-based) on, fewer at the end of the list. */
    static <T> List<T> page(List<T> list, int start, int count)
    {
        int from = Math.min(Math.max(start - 1, 0), list.size());
        return list.subList(from, Math.min(from + count, list.size()));
    }

    /** A failure's headers: the stand-in sends none. */
    static HeaderIterator noHeaders()
    {
        return new BasicHeaderIterator(new Header[0], null);
    }
}
