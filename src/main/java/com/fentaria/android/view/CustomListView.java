/*
 * Adds pull-to-refresh and a bottom loading footer to ListView, driven by the state field:
 * onTouchEvent moves it through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING.
 * updateHeader shows each state by moving the header's top padding and swapping the arrow, spinner
 * and label. The list is its own scroll listener, so onScroll notices the bottom, and after a post
 * onBottomReached adds the footer through the caller's listener and asks for more. Pulling works
 * only with an OnRefreshListner set and not while refreshing; callers end each operation with
 * onRefreshComplete or onFootLoadingComplete.
 */
package com.fentaria.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentaria.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with pull to refresh and a loading footer.
 * <p>
 * Pull to refresh: the list carries a header (position 0) that is hidden above the first row.
 * Dragging down from the top of the list pulls it into view; released after it is fully shown,
 * it stays with its spinner and the OnRefreshListner is called. onRefreshComplete hides it again.
 * <p>
 * Loading footer: the caller owns the footer view. When the user scrolls to the last row, the list
 * asks the OnAddFootListener to add the footer (once) and calls the OnFootLoadingListener; it may
 * do so again each time the bottom is reached, so the listener guards against loads in progress.
 * A tap on the footer calls the OnFootLoadingListener too. onFootLoadingComplete asks the
 * OnRemoveFootListener to take the footer away.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListner {
        void onRefresh();
    }

    public interface OnAddFootListener {
        void addFoot();
    }

    public interface OnRemoveFootListener {
        void removeFoot();
    }

    public interface OnFootLoadingListener {
        void onFootLoading();
    }

    /**
     * REFRESHING lasts until onRefreshComplete; while in it, both pulling and bottom loads are
     * blocked.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    /** The header moves by a third of the finger's travel. */
    private static final int RATIO = 3;

    private View headerView;
    private ImageView arrowImage;
    private ProgressBar headerProgress;
    private TextView tipsText;
    private TextView updatedText;
    /**
     * Measured once in init. While hidden, the header's top padding is minus this height, which
     * places it exactly above the first row.
     */
    private int headerHeight;
    private int state = DONE;
    /**
     * True once the current gesture is at the top of the list, meaning the header row is the first
     * visible position, so finger travel from then on counts toward the pull.
     */
    private boolean isRecording;
    /**
     * True once this gesture has moved the header; from then on ListView has been sent a cancel,
     * and the release is consumed here.
     */
    private boolean isPulling;
    private float startY;

    /**
     * Records that addFoot was called with no removeFoot since, so the footer is added once and
     * removed once.
     */
    private boolean footAdded;
    /**
     * The bottom state from the previous onScroll, so a load starts only on arrival at the bottom
     * and not on every scroll callback while there.
     */
    private boolean atBottom;

    private OnRefreshListner refreshListner;
    private OnAddFootListener addFootListener;
    private OnRemoveFootListener removeFootListener;
    private OnFootLoadingListener footLoadingListener;

    public CustomListView(Context context) {
        super(context);
        init(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        arrowImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
        tipsText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        updatedText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
        // Measured before it is attached because headerHeight is needed to hide it now;
        // UNSPECIFIED lets the header's own content decide its height.
        headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
        setHeaderTop(-headerHeight);
        updateHeader();
        // Added as not selectable (false), so the header row takes no selection or item clicks; it
        // is position 0 and counts in getHeaderViewsCount.
        addHeaderView(headerView, null, false);
        // A ListView has a single scroll listener, so a caller's setOnScrollListener would replace
        // this one and stop footer loading.
        setOnScrollListener(this);
    }

    public void setOnRefreshListner(OnRefreshListner listener) {
        this.refreshListner = listener;
    }

    public void setOnAddFootListener(OnAddFootListener listener) {
        this.addFootListener = listener;
    }

    public void setOnRemoveFootListener(OnRemoveFootListener listener) {
        this.removeFootListener = listener;
    }

    public void setOnFootLoadingListener(OnFootLoadingListener listener) {
        this.footLoadingListener = listener;
    }

    /** Hides the refresh header and shows the time of this refresh in it. */
    public void onRefreshComplete() {
        state = DONE;
        updatedText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        updateHeader();
    }

    /** Takes the loading footer away. */
    public void onFootLoadingComplete() {
        // Calling this again, or when no footer was added, does nothing.
        if (footAdded) {
            footAdded = false;
            if (removeFootListener != null) {
                removeFootListener.removeFoot();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no refresh listener, or while refreshing, every event goes straight to ListView.
        if (refreshListner != null && state != REFRESHING) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull can only begin at the top, so recording starts only when the header
                    // row is the first visible position.
                    isRecording = getFirstVisiblePosition() == 0;
                    isPulling = false;
                    startY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A gesture that began lower down starts recording once the list has scrolled
                    // back to the top, and measures from that point.
                    if (!isRecording && getFirstVisiblePosition() == 0) {
                        isRecording = true;
                        startY = ev.getY();
                    }
                    if (isRecording) {
                        // Example: a 150 px drag divided by RATIO 3 gives offset 50. With
                        // headerHeight 60, the top padding becomes -10 and the state is
                        // PULL_TO_REFRESH; at 180 px the offset reaches 60, and releasing then
                        // would refresh.
                        int offset = (int) ((ev.getY() - startY) / RATIO);
                        if (offset > 0) {
                            if (!isPulling) {
                                // The list itself sees the gesture end here, so no row is
                                // pressed or clicked by the pull.
                                isPulling = true;
                                cancelListTouch(ev);
                            }
                            state = offset >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                            setHeaderTop(offset - headerHeight);
                            updateHeader();
                            // Keeps the list pinned at its first row while the header grows.
                            setSelection(0);
                            // Consumed so that ListView does not also scroll by this move.
                            return true;
                        } else if (state != DONE) {
                            state = DONE;
                            updateHeader();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isRecording = false;
                    // A release after the header was fully shown starts the refresh; updateHeader
                    // then keeps the header at padding 0 until onRefreshComplete.
                    if (state == RELEASE_TO_REFRESH) {
                        state = REFRESHING;
                        updateHeader();
                        refreshListner.onRefresh();
                    } else if (state == PULL_TO_REFRESH) {
                        state = DONE;
                        updateHeader();
                    }
                    // The release that ends a pull is consumed, because ListView already got its
                    // cancel.
                    if (isPulling) {
                        isPulling = false;
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void cancelListTouch(MotionEvent ev) {
        // A copy of the current event with its action changed to cancel, sent to ListView's own
        // handler to end its press; it is recycled straight away because obtain takes it from a
        // pool.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Positions at or past count minus the footer count are footer rows; for example, with 10
        // rows in all and 1 footer, that is position 9. A tap there starts a load and does not
        // reach the item click listener.
        if (footAdded && position >= getCount() - getFooterViewsCount()) {
            if (footLoadingListener != null) {
                footLoadingListener.onFootLoading();
            }
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Bottom means the list has scrolled off its first position, holds more than its header
        // and footer rows, and shows its last row. Example: header plus 20 rows gives 21 items,
        // and 8 visible rows starting at 13 reach 21.
        boolean bottom = firstVisibleItem > 0 && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (bottom && !atBottom) {
            // Run after the layout pass that reported the scroll, since adding the footer changes
            // the list.
            post(new Runnable() {
                @Override
                public void run() {
                    onBottomReached();
                }
            });
        }
        // Updated on every callback, so leaving the bottom re-arms the trigger.
        atBottom = bottom;
    }

    private void onBottomReached() {
        // Checked when the posted runnable runs, not when the bottom was seen; no bottom load
        // starts during a pull refresh.
        if (state == REFRESHING) {
            return;
        }
        // footAdded is set before addFoot is called.
        if (!footAdded && addFootListener != null) {
            footAdded = true;
            addFootListener.addFoot();
        }
        // Called even when the footer was already there.
        if (footLoadingListener != null) {
            footLoadingListener.onFootLoading();
        }
    }

    private void setHeaderTop(int top) {
        // Only the top padding changes; a negative value slides the header's content up out of
        // view.
        headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
                headerView.getPaddingBottom());
    }

    private void updateHeader() {
        switch (state) {
            case PULL_TO_REFRESH:
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setRotation(0);
                headerProgress.setVisibility(View.GONE);
                tipsText.setText(R.string.pull_to_refresh_pull_label);
                break;
            case RELEASE_TO_REFRESH:
                arrowImage.setVisibility(View.VISIBLE);
                // The arrow turned 180 degrees shows the header has been pulled far enough.
                arrowImage.setRotation(180);
                headerProgress.setVisibility(View.GONE);
                tipsText.setText(R.string.pull_to_refresh_release_label);
                break;
            case REFRESHING:
                // Padding 0 shows the whole header and keeps it shown for the whole refresh.
                setHeaderTop(0);
                arrowImage.setVisibility(View.GONE);
                headerProgress.setVisibility(View.VISIBLE);
                tipsText.setText(R.string.pull_to_refresh_refreshing_label);
                break;
            default:
                // DONE, and any value not named above, hides the header.
                setHeaderTop(-headerHeight);
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setRotation(0);
                headerProgress.setVisibility(View.GONE);
                tipsText.setText(R.string.pull_to_refresh_pull_label);
                break;
        }
    }
}
