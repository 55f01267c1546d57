/*
 * Stand-in for cardslib's CardViewNative (cardslib is not served): a vertical view that shows
 * one card, its header and its rows. Only the members that the account screen calls.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends LinearLayout {
    private Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        card.showIn(this);
    }

    /** Shows the new card in place of the old one. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
