// Stand-in for the Flurry analytics SDK, written for this project; not the real library.
package com.flurry.android;

/**
 * A piece of work the agent runs; SessionStarter is the one that starts a session.
 */
abstract class an {

    public abstract void a();
}
