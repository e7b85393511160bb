/*
 * Replays a FlurryAgent call later: a() runs FlurryAgent.access$2800 with the stored context only
 * while the agent's t flag is false, then always runs access$3000 with the context and keepAlive.
 */
package com.flurry.android;

import android.content.Context;

final class SessionStarter extends an {
    
    private FlurryAgent agent;
    private Context context;
    private boolean keepAlive;
    
    SessionStarter(FlurryAgent agent, Context context, boolean keepAlive) {
        super();
        
        this.agent = agent;
        this.context = context;
        this.keepAlive = keepAlive;
    }
    
    @Override
    public final void a() {
        if (!agent.t) {
            FlurryAgent.access$2800(agent, context);
        }

        FlurryAgent.access$3000(agent, context, keepAlive);        
    }
}
