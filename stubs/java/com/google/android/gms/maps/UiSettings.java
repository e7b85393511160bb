// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps;

/**
 * The map's gesture and control switches. The stand-in draws nothing and nothing reads them back.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
