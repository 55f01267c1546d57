/*
 * Stand-in for cardslib's Card (cardslib is not served): a card with a header, shown by
 * CardViewNative. Only the members that the account screen calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public class Card {
    protected CardHeader mCardHeader;
    private final Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Adds the card's header and content to the view that shows the card. */
    public void showIn(ViewGroup parent) {
        if (mCardHeader != null)
            mCardHeader.showIn(parent);
    }
}
