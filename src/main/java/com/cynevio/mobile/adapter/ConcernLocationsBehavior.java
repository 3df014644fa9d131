/*
 * Shows or hides a CoordinatorLayout child in response to flings from two specific scrolling
 * views. A downward fling hides the child only when it overlaps the scrolling target, and an
 * upward fling shows it again. The behavior accepts nested scrolls from those views so that their
 * flings reach onNestedFling. That method adjusts visibility and then defers to the base behavior
 * without consuming the fling.
 */
package com.cynevio.mobile.adapter;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Utility;

/**
 * CoordinatorLayout behavior that hides the child view on a downward fling when it overlaps the
 * scrolling target and shows it again on an upward fling.
 */
public class ConcernLocationsBehavior<V extends View>
    extends CoordinatorLayout.Behavior<V> {

    public ConcernLocationsBehavior() {}

    public ConcernLocationsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
        V child,
        View directTargetChild,
        View target,
        int nestedScrollAxes) {
        // Accepts any scroll axis from these two targets; other targets fall back to the base
        // decision, and without acceptance no fling callbacks reach this behavior.
        if (target.getId() == R.id.limitations_recycler_view
            || target.getId() == R.id.nested_scroll_view) return true;
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
            nestedScrollAxes);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout,
        V child,
        View target,
        float velocityX,
        float velocityY,
        boolean consumed) {
        toggleChildViewForFling(child, target, velocityY);
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    /**
     * Positive velocityY means content moving toward the bottom. A zero velocity changes nothing,
     * and showing the child does not check for overlap.
     */
    private void toggleChildViewForFling(V child, View target, float velocityY) {
        if (velocityY > 0 && child.getVisibility() == View.VISIBLE) {
            if (Utility.isViewOverlap(target, child)) {
                child.setVisibility(View.GONE);
            }
        } else if (velocityY < 0 && child.getVisibility() != View.VISIBLE) {
            child.setVisibility(View.VISIBLE);
        }
    }

    @Deprecated
    private void toggleChildViewForScroll(V child, int dyConsumed) {
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.setVisibility(View.GONE);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.setVisibility(View.VISIBLE);
        }
    }

}
