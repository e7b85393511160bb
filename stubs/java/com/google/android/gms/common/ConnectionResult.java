// Stand-in for Google Play services (play-services-base), written for this project; not the real library.
package com.google.android.gms.common;

/**
 * Outcome of connecting to Google Play services. The stand-in always connects, so only the
 * success code exists.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
