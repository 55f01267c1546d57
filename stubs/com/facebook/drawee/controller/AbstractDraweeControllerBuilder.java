/*
 * Stand-in for Fresco's controller builder (the served Fresco can't start under Robolectric and
 * has no member d_3): builds a controller for an image request, reusing the old controller when
 * it is given. Only the members the account screen calls.
 */
package com.facebook.drawee.controller;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

public abstract class AbstractDraweeControllerBuilder {
    /** Set by the caller; nothing the callers show tells what it switches, so it changes nothing here. */
    public boolean d_3;
    private ImageRequest mImageRequest;
    private DraweeController mOldController;

    public AbstractDraweeControllerBuilder setImageRequest(ImageRequest imageRequest) {
        mImageRequest = imageRequest;
        return this;
    }

    public AbstractDraweeControllerBuilder setOldController(DraweeController oldController) {
        mOldController = oldController;
        return this;
    }

    public DraweeController build() {
        if (mOldController == null)
            return new DraweeController(mImageRequest);
        mOldController.imageRequest = mImageRequest;
        return mOldController;
    }
}
