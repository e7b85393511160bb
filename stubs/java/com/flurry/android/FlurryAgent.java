// Stand-in for the Flurry analytics SDK, written for this project; not the real library.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the analytics session state in memory and sends nothing anywhere. A session runs from the
 * first onStartSession until the last context that started one has called onEndSession.
 */
public final class FlurryAgent {

    private static final FlurryAgent agent = new FlurryAgent();

    /** Whether the session is started. */
    boolean t = false;
    /** The contexts that have started the session and not ended it yet. */
    private final List<Context> contexts = new ArrayList<Context>();

    private FlurryAgent() {
    }

    /**
     * Would choose https for the reports; the stand-in sends none.
     */
    public static void setUseHttps(boolean useHttps) {
    }

    /**
     * Starts a session for this context, or continues the running one.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        new SessionStarter(agent, context, true).a();
    }

    /**
     * Ends this context's part of the session; the session itself ends when no context is left.
     */
    public static synchronized void onEndSession(Context context) {
        agent.contexts.remove(context);
        if (agent.contexts.isEmpty()) {
            agent.t = false;
        }
    }

    /**
     * The stand-in sends no event.
     */
    public static void logEvent(String eventId) {
    }

    /**
     * Begins a new session (SessionStarter calls it when none is started).
     */
    static void access$2800(FlurryAgent agent, Context context) {
        agent.t = true;
    }

    /**
     * Joins the context to the running session (SessionStarter calls it on every start).
     */
    static void access$3000(FlurryAgent agent, Context context, boolean keepAlive) {
        if (!agent.contexts.contains(context)) {
            agent.contexts.add(context);
        }
    }
}
