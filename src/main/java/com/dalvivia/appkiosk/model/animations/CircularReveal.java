package com.dalvivia.appkiosk.model.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewAnimationUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows and hides a view with a circle growing from, or shrinking to, its centre. Before API 21,
 * or while the view is not attached, only the visibility changes.
 */
public class CircularReveal {

    private final Set<View> mHiding = new HashSet<>();

    private CircularReveal() {
    }

    public static CircularReveal create() {
        return new CircularReveal();
    }

    public void enterReveal(View view) {
        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ViewCompat.isAttachedToWindow(view)) {
            ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight() / 2, 0, radius(view))
                    .start();
        }
    }

    /**
     * Does nothing for a view that is already hidden or being hidden, so it can be called on every
     * touch.
     */
    public void exitReveal(View view) {
        if (view.getVisibility() != View.VISIBLE || mHiding.contains(view)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ViewCompat.isAttachedToWindow(view)) {
            mHiding.add(view);
            Animator animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight() / 2, radius(view), 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                    mHiding.remove(view);
                }
            });
            animator.start();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static float radius(View view) {
        return (float) Math.hypot(view.getWidth() / 2, view.getHeight() / 2);
    }
}
