/*
 * Wraps one view, and each setter returns the wrapper so calls chain, as in
 * create(view).setLeftMargin(m).setRightMargin(m). Each setter reads the view's current layout
 * params, changes one value and sets them back.
 */
package com.dalvivia.appkiosk.view.viewshelper;

import android.view.View;
import android.view.ViewGroup;

/**
 * Chained changes of a view's layout params. Each setter applies at once; margins need
 * MarginLayoutParams and are skipped otherwise.
 */
public class ViewCustomizator {

    /**
     * May be null; each setter checks before using it and then does nothing.
     */
    private final View mView;

    private ViewCustomizator(View view) {
        mView = view;
    }

    public static ViewCustomizator create(View view) {
        return new ViewCustomizator(view);
    }

    public ViewCustomizator setLeftMargin(int margin) {
        ViewGroup.MarginLayoutParams params = marginParams();
        if (params != null) {
            params.leftMargin = margin;
            // Setting the params back makes the view lay out again; changing the field alone does
            // not.
            mView.setLayoutParams(params);
        }
        return this;
    }

    public ViewCustomizator setTopMargin(int margin) {
        ViewGroup.MarginLayoutParams params = marginParams();
        if (params != null) {
            params.topMargin = margin;
            mView.setLayoutParams(params);
        }
        return this;
    }

    public ViewCustomizator setRightMargin(int margin) {
        ViewGroup.MarginLayoutParams params = marginParams();
        if (params != null) {
            params.rightMargin = margin;
            mView.setLayoutParams(params);
        }
        return this;
    }

    public ViewCustomizator setBottomMargin(int margin) {
        ViewGroup.MarginLayoutParams params = marginParams();
        if (params != null) {
            params.bottomMargin = margin;
            mView.setLayoutParams(params);
        }
        return this;
    }

    /**
     * Takes pixels or a LayoutParams constant such as MATCH_PARENT.
     */
    public ViewCustomizator setLayoutWidth(int width) {
        ViewGroup.LayoutParams params = mView != null ? mView.getLayoutParams() : null;
        if (params != null) {
            params.width = width;
            mView.setLayoutParams(params);
        }
        return this;
    }

    public ViewCustomizator setLayoutHeight(int height) {
        ViewGroup.LayoutParams params = mView != null ? mView.getLayoutParams() : null;
        if (params != null) {
            params.height = height;
            mView.setLayoutParams(params);
        }
        return this;
    }

    /**
     * Returns null unless the view exists and its params support margins, as those of a
     * LinearLayout or FrameLayout child do; the margin setters skip on null.
     */
    private ViewGroup.MarginLayoutParams marginParams() {
        ViewGroup.LayoutParams params = mView != null ? mView.getLayoutParams() : null;
        return params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
    }
}
