/*
 * Stand-in for Fresco's entry point (the served Fresco can't start under Robolectric): hands out
 * controller builders. Only the members the account screen calls.
 */
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

public final class Fresco {
    private Fresco() {
    }

    /**
     * Works without Fresco.initialize, which Fresco requires first.
     */
    public static AbstractDraweeControllerBuilder newDraweeControllerBuilder() {
        return new AbstractDraweeControllerBuilder() {
        };
    }
}
