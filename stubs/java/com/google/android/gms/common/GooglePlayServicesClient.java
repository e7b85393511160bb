// Stand-in for Google Play services (play-services-base), written for this project; not the real library.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Callbacks of a client that connects to Google Play services (see LocationClient).
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        /**
         * Called on the main thread once connect() has succeeded; connectionHint may be null.
         */
        void onConnected(Bundle connectionHint);

        /**
         * Called when the connection is lost; not called after the app's own disconnect().
         */
        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
