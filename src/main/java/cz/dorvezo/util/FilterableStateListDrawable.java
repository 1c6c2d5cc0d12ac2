package cz.dorvezo.util;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

/**
 * A StateListDrawable whose states may each carry a colour filter, applied while that state shows.
 */
public class FilterableStateListDrawable extends StateListDrawable {
    private int mCount = 0;
    private final SparseArray<ColorFilter> mFilters = new SparseArray<ColorFilter>();

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable);
        if (drawable != null) {
            mCount++;
        }
    }

    public void addState(int[] stateSet, Drawable drawable, ColorFilter filter) {
        if (drawable != null) {
            mFilters.put(mCount, filter);
        }
        addState(stateSet, drawable);
    }

    @Override
    public boolean selectDrawable(int index) {
        boolean changed = super.selectDrawable(index);
        if (getCurrent() != null) {
            getCurrent().setColorFilter(mFilters.get(index));
        }
        return changed;
    }
}
