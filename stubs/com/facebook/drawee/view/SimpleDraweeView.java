/*
 * Stand-in for Fresco's SimpleDraweeView (the served Fresco can't start under Robolectric): shows
 * its controller's image, a res: uri from the app's resources, an http(s) address fetched off the
 * UI thread. Only the members the account screen calls.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
    private DraweeController mController;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraweeController getController() {
        return mController;
    }

    /**
     * A null controller throws here, unlike Fresco, where null clears the view; images are also
     * fetched anew on every call, without Fresco's caching.
     */
    public void setController(DraweeController controller) {
        mController = controller;
        ImageRequest request = controller.imageRequest;
        Uri uri = request.sourceUri;
        if ("res".equals(uri.getScheme())) {
            setImageResource(Integer.parseInt(uri.getLastPathSegment()));
            return;
        }
        setImageDrawable(null);
        Handler uiThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                uiThread.post(() -> {
                    // Only if no other image was asked for meanwhile
                    if (mController == controller && controller.imageRequest == request)
                        setImageBitmap(bitmap);
                });
            } catch (IOException ex) {
                Log.e("SimpleDraweeView", "image " + uri + " can't be fetched", ex);
            }
        }).start();
    }
}
