/*
 * Stand-in for Fresco's ImageRequest (the served Fresco can't start under Robolectric): the uri
 * of the image to show.
 */
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequest {
    public final Uri sourceUri;

    ImageRequest(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }
}
