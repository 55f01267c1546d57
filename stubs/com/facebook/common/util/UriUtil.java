/*
 * Stand-in for Fresco's UriUtil (the served Fresco can't start under Robolectric): the res:
 * uri of a resource, which SimpleDraweeView shows. Only the members the account screen calls.
 */
package com.facebook.common.util;

import android.net.Uri;

public final class UriUtil {
    private UriUtil() {
    }

    public static Uri getUriForResourceId(int resourceId) {
        return Uri.parse("res:///" + resourceId);
    }
}
