/*
 * Stand-in for cardslib's CardWithList (cardslib is not served): a card with a header and one
 * row per list object, each row made by setupChildView from getChildLayoutId() and
 * clickable. Only the members that the account screen calls.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * DefaultListObject ignores its parent card in this stub, unlike cardslib's DefaultListObject,
 * which keeps the card and returns it from getParentCard().
 */
public abstract class CardWithList extends Card {
    private List<ListObject> mChildren;
    private boolean mUseEmptyView = true;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        mCardHeader = initCardHeader();
        initCard();
        mChildren = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(ListObject object, View convertView);

    /** Whether an empty list shows an empty view. */
    public void setUseEmptyView(boolean useEmptyView) {
        mUseEmptyView = useEmptyView;
    }

    @Override
    public void showIn(ViewGroup parent) {
        super.showIn(parent);
        if (mChildren.isEmpty() && mUseEmptyView)
            parent.addView(new TextView(parent.getContext()));
        for (ListObject child : mChildren) {
            View row = setupChildView(child, LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), parent, false));
            row.setOnClickListener(v -> {
                if (child.getOnItemClickListener() != null)
                    child.getOnItemClickListener().onItemClick(child);
            });
            parent.addView(row);
        }
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }
}
