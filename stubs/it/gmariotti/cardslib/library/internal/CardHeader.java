/*
 * Stand-in for cardslib's CardHeader (cardslib is not served): inflates its layout and lets
 * setupInnerViewElements bind it. Only the members that the account screen calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected String mTitle;
    private final int mInnerLayout;

    public CardHeader(Context context, int innerLayout) {
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the header's inflated layout. */
    public void setupInnerViewElements(View view) {
    }

    void showIn(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mInnerLayout, parent, false);
        setupInnerViewElements(view);
        parent.addView(view);
    }
}
