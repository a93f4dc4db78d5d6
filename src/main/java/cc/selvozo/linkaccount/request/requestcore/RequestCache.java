/*
 * A process-wide first-in, first-out queue of requests that handleLocally set aside because no
 * network was connected. The single instance is created lazily, and every operation locks it, so
 * threads can add and poll at the same time. poll returns null once the queue is empty.
 */
package cc.selvozo.linkaccount.request.requestcore;

import android.content.Context;

import java.util.LinkedList;

/** Requests kept while there is no network. */
public class RequestCache {
    private static RequestCache instance;

    private final LinkedList<ApiRequest> requests = new LinkedList<>();

    public static synchronized RequestCache getInstance(Context context) {
        if (instance == null) {
            instance = new RequestCache();
        }
        return instance;
    }

    public synchronized int size() {
        return requests.size();
    }

    public synchronized ApiRequest poll() {
        return requests.poll();
    }

    public synchronized void add(ApiRequest request) {
        requests.add(request);
    }
}
