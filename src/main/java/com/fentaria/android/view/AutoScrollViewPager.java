/*
 * Posts one runnable to a main-thread handler; while isAutoScroll is true it advances the page and
 * reposts itself every interval. startAutoScroll and stopAutoScroll set the flag and clear any
 * pending post, so at most one task is queued. dispatchTouchEvent runs before the normal pager
 * handling: it pauses and resumes the timer around a gesture, and in border modes 1 and 2 it
 * decides whether the parent may take a drag or whether a release past an edge jumps to the other
 * end. Detaching from the window drops the pending post.
 */
package com.fentaria.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that moves to the next page every interval milliseconds while auto scroll runs, and
 * from the last page back to the first.
 * <p>
 * With stop-scroll-when-touch set, a touch pauses auto scroll until the finger is lifted. The
 * slide border mode says what a drag past the first or last page does: 0 nothing special, 1 wraps
 * round to the other end, 2 lets the parent view take the drag.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Mode 0 has no constant; any value other than 1 or 2 behaves like it.
     */
    private static final int SLIDE_BORDER_MODE_CYCLE = 1;
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    /**
     * Milliseconds between page moves, and before the first move after a start; a change applies
     * from the next repost.
     */
    private long interval = 1500;
    private int slideBorderMode = 0;
    private boolean stopScrollWhenTouch = true;
    private boolean isAutoScroll = false;
    /**
     * Set only when a touch paused an auto scroll that was running, so lifting the finger restarts
     * scrolling only in that case and a pager that was stopped stays stopped.
     */
    private boolean isStopByTouch = false;
    /**
     * X of the last ACTION_DOWN, recorded only in border modes 1 and 2.
     */
    private float downX;

    /**
     * Bound to the main looper, so the scroll task runs on the UI thread whichever thread calls
     * startAutoScroll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once isAutoScroll is false, instead of reposting.
            if (!isAutoScroll) {
                return;
            }
            scrollOnce();
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        isAutoScroll = true;
        // Removing any queued task first keeps a repeated start from queueing a second one, which
        // would double the scroll rate.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or only one page there is nowhere to move, but the task keeps reposting
        // itself.
        if (count <= 1) {
            return;
        }
        // Example: with 4 pages on page 3, next is 4, which is past the end, so the pager jumps to
        // page 0 without animation; from page 1 it animates to page 2.
        int next = getCurrentItem() + 1;
        if (next >= count) {
            setCurrentItem(0, false);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The masked action drops the pointer index, so a second finger's POINTER_DOWN is not
        // taken for DOWN.
        int action = ev.getActionMasked();
        if (stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
                isStopByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && isStopByTouch) {
                isStopByTouch = false;
                startAutoScroll();
            }
        }

        if (slideBorderMode == SLIDE_BORDER_MODE_CYCLE || slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
            }
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            int current = getCurrentItem();
            // On ACTION_DOWN, dx is 0, so a gesture always starts in the final branch and asks the
            // parent not to intercept.
            float dx = ev.getX() - downX;
            // Example: a drag to the right (dx > 0) on page 0, or a drag to the left on the last
            // page, pulls past the border.
            boolean pastBorder = (current == 0 && dx > 0) || (current == count - 1 && dx < 0);
            if (count > 0 && pastBorder && action == MotionEvent.ACTION_MOVE) {
                if (slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT) {
                    // Mode 2 lets the parent intercept again, so an outer scroller can take the
                    // drag past the edge; mode 1 does nothing special on MOVE.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            } else if (count > 0 && pastBorder && action == MotionEvent.ACTION_UP
                    && slideBorderMode == SLIDE_BORDER_MODE_CYCLE && count > 1) {
                // Mode 1, released past an edge: from page 0 it animates to the last page, and
                // from the last page to page 0. Because count must be above 1, a single page never
                // wraps.
                setCurrentItem(current == 0 ? count - 1 : 0, true);
            } else {
                // Every other event in modes 1 and 2 stops the parent from taking the gesture
                // while the pager handles it.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // The pager still gets every event, including the one that caused a wrap.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the queued scroll task but leaves isAutoScroll as it was.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
