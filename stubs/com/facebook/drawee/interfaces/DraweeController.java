/*
 * Stand-in for Fresco's controller (the served Fresco can't start under Robolectric): the image
 * request that a SimpleDraweeView shows.
 */
package com.facebook.drawee.interfaces;

import com.facebook.imagepipeline.request.ImageRequest;

public class DraweeController {
    public ImageRequest imageRequest;

    public DraweeController(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
    }
}
