/*
 * ViewPager adapter with one fixed page per layout resource. The constructor inflates every page
 * up front and keeps it for the adapter's lifetime. instantiateItem and destroyItem therefore only
 * attach and detach those same views instead of creating new ones. Because the views persist,
 * callers can look up pages and their widgets by layout id at any time, even before the pager
 * shows them.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LayoutListPagerAdapter extends PagerAdapter {
    /**
     * Parallel arrays indexed by page position; pageTitles needs at least as many entries as
     * pageLayouts.
     */
    int[] pageLayouts;
    String[] pageTitles;
    View[] view;

    public LayoutListPagerAdapter(ViewPager container, int[] pageLayouts, String[] pageTitles) {
        this.pageLayouts = pageLayouts;
        this.pageTitles = pageTitles;

        view = new View[pageLayouts.length];
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for(int i=0; i<pageLayouts.length; i++) {
            // Inflated with the pager as parent, so it gets the right layout params, but not
            // attached to it. instantiateItem does the attaching later.
            view[i] = inflater.inflate(pageLayouts[i], container, false);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    /**
     * Returns the first page whose layout id matches, or null when none does.
     */
    public View getPageByLayoutId(int layoutId) {
        for(int i=0; i<pageLayouts.length; i++) {
            if(pageLayouts[i] == layoutId) {
                return view[i];
            }
        }
        return null;
    }

    public View findViewInPageById(int pageId, int viewId) {
        View page = getPageByLayoutId(pageId);
        if(page != null && page instanceof ViewGroup) {
            return ((ViewGroup) page).findViewById(viewId);
        }
        return null;
    }

    @Override
    public int getCount() {
        return pageLayouts.length;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = this.view[position];
        // A page that is still attached is not added again, because adding a view that already has
        // a parent throws.
        if(view.getParent() == null) {
            container.addView(view);
        }

        // The view itself is the key object, and isViewFromObject compares it by identity.
        return this.view[position];
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = this.view[position];
        ViewParent parent = view.getParent();
        if(parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
