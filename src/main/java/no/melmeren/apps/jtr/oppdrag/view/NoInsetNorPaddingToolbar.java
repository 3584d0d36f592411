/*
 * Toolbar whose content sits flush against its edges. init clears the absolute content insets and
 * the padding once, at construction. Each content inset getter is overridden to report zero,
 * whatever insets are set later.
 */
package no.melmeren.apps.jtr.oppdrag.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class NoInsetNorPaddingToolbar extends Toolbar {

    public NoInsetNorPaddingToolbar(Context context) {
        super(context);
        init();
    }

    public NoInsetNorPaddingToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoInsetNorPaddingToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        //	Remove content insets and padding
        setContentInsetsAbsolute(0, 0);

        // Padding is separate from the content insets, so it is cleared as well.
        setPadding(0, 0, 0, 0);
    }

    /**
     * These getters ignore any stored inset values, so code that reads the insets always gets 0.
     */
    @Override
    public int getContentInsetEnd() {
        return 0;
    }

    @Override
    public int getContentInsetLeft() {
        return 0;
    }

    @Override
    public int getContentInsetRight() {
        return 0;
    }

    @Override
    public int getContentInsetStart() {
        return 0;
    }

    @Override
    public int getCurrentContentInsetEnd() {
        return 0;
    }

    @Override
    public int getCurrentContentInsetLeft() {
        return 0;
    }

    @Override
    public int getCurrentContentInsetRight() {
        return 0;
    }

    @Override
    public int getCurrentContentInsetStart() {
        return 0;
    }

}
