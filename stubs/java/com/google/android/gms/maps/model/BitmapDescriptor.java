// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image. It remembers what it was made from: a bitmap or a drawable resource id.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * The bitmap given to BitmapDescriptorFactory.fromBitmap, or null.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The resource id given to BitmapDescriptorFactory.fromResource, or 0.
     */
    public int getResourceId() {
        return resourceId;
    }
}
