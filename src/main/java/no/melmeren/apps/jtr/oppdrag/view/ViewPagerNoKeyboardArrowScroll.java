package no.melmeren.apps.jtr.oppdrag.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that does not change page on keyboard arrow keys.
 */
public class ViewPagerNoKeyboardArrowScroll extends ViewPager {

    public ViewPagerNoKeyboardArrowScroll(Context context) {
        super(context);
    }

    public ViewPagerNoKeyboardArrowScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false reports the key as unhandled, so it can still be handled elsewhere.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent event)
    {
        // Always ignore key events so the arrow keys don't scroll the pager.
        return false;
    }

}
