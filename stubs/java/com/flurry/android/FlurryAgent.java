// Stand-in for the Flurry analytics SDK, written for this project; not the real library.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the analytics session state in memory and sends nothing anywhere. A session runs from the
 * first onStartSession until CONTINUE_SESSION_MILLIS after the last context that started one has
 * called onEndSession; a context starting within that time continues the same session, as with
 * Flurry. isSessionStarted, getSessionCount and getLoggedEvents are not part of the real SDK: they
 * let a run read that state.
 */
public final class FlurryAgent {

    /** How long a session waits after the last onEndSession for another screen to continue it. */
    static final long CONTINUE_SESSION_MILLIS = 10000;

    private static final FlurryAgent agent = new FlurryAgent();

    /** Whether the session is started. */
    boolean t = false;
    private boolean useHttps = false;
    private String apiKey;
    private int sessionCount = 0;
    /** The contexts that have started the session and not ended it yet. */
    private final List<Context> contexts = new ArrayList<Context>();
    /** Whether the session outlives its last context by CONTINUE_SESSION_MILLIS. */
    private boolean keepAlive = false;
    /** SystemClock.uptimeMillis() at which the session ends, or -1 when no end is pending. */
    private long endAt = -1;
    private final List<String> events = new ArrayList<String>();

    private FlurryAgent() {
    }

    /**
     * Would choose https for the reports; the stand-in only keeps the choice.
     */
    public static synchronized void setUseHttps(boolean useHttps) {
        agent.useHttps = useHttps;
    }

    /**
     * Starts a session for this context, or continues the running one.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("Api key not specified");
        }
        agent.apiKey = apiKey;
        agent.endIfDue();
        new SessionStarter(agent, context, true).a();
    }

    /**
     * Ends this context's part of the session; the session itself ends when no context is left
     * (after CONTINUE_SESSION_MILLIS when it is kept alive).
     */
    public static synchronized void onEndSession(Context context) {
        if (!agent.contexts.remove(context) || !agent.contexts.isEmpty() || !agent.t) {
            return;
        }
        if (agent.keepAlive) {
            agent.endAt = SystemClock.uptimeMillis() + CONTINUE_SESSION_MILLIS;
        }
        else {
            agent.t = false;
        }
    }

    /**
     * Keeps the event name in memory, in the order logged.
     */
    public static synchronized void logEvent(String eventId) {
        agent.events.add(eventId);
    }

    /**
     * Whether a session is running (not in the real SDK).
     */
    public static synchronized boolean isSessionStarted() {
        agent.endIfDue();
        return agent.t;
    }

    /**
     * How many sessions have been started in this process (not in the real SDK).
     */
    public static synchronized int getSessionCount() {
        return agent.sessionCount;
    }

    /**
     * Every event name logged in this process, oldest first (not in the real SDK).
     */
    public static synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<String>(agent.events));
    }

    /**
     * Begins a new session (SessionStarter calls it when none is started).
     */
    static void access$2800(FlurryAgent agent, Context context) {
        agent.t = true;
        agent.sessionCount++;
    }

    /**
     * Joins the context to the running session and cancels a pending end (SessionStarter calls it
     * on every start).
     */
    static void access$3000(FlurryAgent agent, Context context, boolean keepAlive) {
        agent.endAt = -1;
        agent.keepAlive = keepAlive;
        if (!agent.contexts.contains(context)) {
            agent.contexts.add(context);
        }
    }

    /**
     * Ends the session once its pending end has come.
     */
    private void endIfDue() {
        if (endAt >= 0 && SystemClock.uptimeMillis() >= endAt) {
            t = false;
            endAt = -1;
        }
    }
}
