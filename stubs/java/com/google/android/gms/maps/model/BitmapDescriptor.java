// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: the bitmap it was made from, or null for a drawable resource.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The bitmap given to BitmapDescriptorFactory.fromBitmap, or null.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
