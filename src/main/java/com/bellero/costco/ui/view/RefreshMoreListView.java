/*
 * Handles the pull gesture by moving the header's top padding with the finger between a hidden and
 * a fully shown position. onTouchEvent takes the header from DONE to PULL_TO_REFRESH or
 * RELEASE_TO_REFRESH, and a release above the threshold calls onRefresh. That method stays in
 * REFRESHING, ignoring pulls, until the owner calls onRefreshComplete. The footer runs its own
 * state: a tap while ready calls the more listener, and onMoreComplete decides whether another
 * page can be asked for.
 */
package com.bellero.costco.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellero.costco.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * ListView with a pull-to-refresh header and a "more" footer. Both are added in the constructor,
 * so they exist before any caller sets its adapter.
 */
public class RefreshMoreListView extends ListView {

    /**
     * Pull distance that starts a refresh when the header's measured height is 0.
     */
    private final static int MIN_PULL = 50;

    /**
     * Header states: hidden, pulled below the threshold, pulled past it, and waiting for
     * onRefreshComplete.
     */
    private final static int DONE = 0;
    private final static int PULL_TO_REFRESH = 1;
    private final static int RELEASE_TO_REFRESH = 2;
    private final static int REFRESHING = 3;

    /**
     * Footer states: tap allowed, request in progress, and nothing left to load.
     */
    private final static int MORE_READY = 0;
    private final static int MORE_LOADING = 1;
    private final static int MORE_NO_MORE = 2;

    public interface OnRefreshListener {
        public void onRefresh();
    }

    public interface onMoreListener {
        public void onMore();
    }

    LinearLayout                        mHeadView;
    ImageView                           mArrowImageView;
    ProgressBar                         mProgressBar;
    TextView                            mTipsTextView;
    TextView                            mLastUpdatedTextView;
    /**
     * The header's natural height; the hidden padding is minus this value.
     */
    int                                 mHeadContentHeight;
    /**
     * Pull distance in pixels that turns a release into a refresh.
     */
    int                                 mRefreshThreshold;
    int                                 mState = DONE;
    /**
     * A pull is measured only from a start point taken while the first row is visible.
     */
    boolean                             isRecorded = false;
    int                                 mStartY;
    OnRefreshListener                   mRefreshListener;

    LinearLayout                        mMoreView;
    ProgressBar                         mMoreProgressBar;
    TextView                            mMoreTextView;
    /**
     * Controls whether the footer shows its contents; separate from mMoreState, which controls
     * whether a tap does anything.
     */
    boolean                             mMoreable = true;
    int                                 mMoreState = MORE_READY;
    onMoreListener                      mMoreListener;

    public RefreshMoreListView(Context context) {
        this(context, null);
    }

    public RefreshMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mLayoutInflater = LayoutInflater.from(context);

        mHeadView = (LinearLayout) mLayoutInflater.inflate(R.layout.refreshmorelistview_refresh, null);
        mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
        mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
        mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
        mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);

        // Measured once; the header is hidden by a top padding of minus its height.
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeadContentHeight = mHeadView.getMeasuredHeight();
        // For example, a header measured at 60 px needs a pull of more than 60 px, and one
        // measured at 0 needs more than 50.
        mRefreshThreshold = (mHeadContentHeight > 0) ? mHeadContentHeight : MIN_PULL;
        mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
        addHeaderView(mHeadView, null, false);

        mMoreView = (LinearLayout) mLayoutInflater.inflate(R.layout.refreshmorelistview_more, null);
        mMoreProgressBar = (ProgressBar) mMoreView.findViewById(R.id.bottom_progressBar);
        mMoreTextView = (TextView) mMoreView.findViewById(R.id.bottom_tips_text);
        mMoreTextView.setText(R.string.more);
        // Only a tap while ready asks for the next page; a tap while loading or after
        // onMoreComplete(false) does nothing.
        mMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMoreable && mMoreState == MORE_READY) {
                    mMoreState = MORE_LOADING;
                    mMoreProgressBar.setVisibility(View.VISIBLE);
                    if (mMoreListener != null)
                        mMoreListener.onMore();
                }
            }
        });
        addFooterView(mMoreView, null, false);
    }

    public void setonRefreshListener(OnRefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setOnMoreListener(onMoreListener moreListener) {
        mMoreListener = moreListener;
    }

    /**
     * false hides the footer's contents, true shows them again.
     */
    public void setMoreable(boolean moreable) {
        mMoreable = moreable;
        if (mMoreable) {
            mMoreTextView.setVisibility(View.VISIBLE);
            // When shown again, the spinner reappears only if a request is still in progress.
            mMoreProgressBar.setVisibility((mMoreState == MORE_LOADING) ? View.VISIBLE : View.GONE);
        } else {
            mMoreTextView.setVisibility(View.GONE);
            mMoreProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press lower in the list records nothing, so scrolling there never pulls the
                // header.
                if (getFirstVisiblePosition() == 0) {
                    isRecorded = true;
                    mStartY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A press that starts on a clickable row never reaches this method; the list only
                // gets the gesture from its first move on, so the start is recorded here then.
                if (!isRecorded && getFirstVisiblePosition() == 0) {
                    isRecorded = true;
                    mStartY = (int) event.getY();
                }
                // While refreshing, moves leave the header fully shown.
                if (isRecorded && mState != REFRESHING) {
                    int distance = (int) event.getY() - mStartY;
                    if (distance > 0) {
                        // The header follows the finger; with a height of 60, a 30 px pull gives
                        // padding -30 (half shown) and a 90 px pull gives padding 30, which is
                        // past the threshold.
                        mHeadView.setPadding(0, distance - mHeadContentHeight, 0, 0);
                        mArrowImageView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        if (distance > mRefreshThreshold) {
                            mState = RELEASE_TO_REFRESH;
                            mTipsTextView.setText(R.string.up_to_refresh);
                        } else {
                            mState = PULL_TO_REFRESH;
                            mTipsTextView.setText(R.string.pull_to_refresh);
                        }
                    } else {
                        // Dragging back above the start point hides the header and cancels the
                        // pull.
                        mState = DONE;
                        mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // From DONE or REFRESHING a release changes nothing here; only the pull states
                // act.
                if (mState == RELEASE_TO_REFRESH) {
                    onRefresh();
                } else if (mState == PULL_TO_REFRESH) {
                    mState = DONE;
                    mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
                }
                // Cleared so the next gesture records its own start point.
                isRecorded = false;
                break;
        }
        // Always passed on, so normal scrolling and row clicks still work.
        return super.onTouchEvent(event);
    }

    /**
     * Shows the header spinning and asks the listener for new data; callers also call this
     * directly to load the first page.
     */
    public void onRefresh() {
        mState = REFRESHING;
        // Zero padding shows the whole header for the length of the refresh.
        mHeadView.setPadding(0, 0, 0, 0);
        mProgressBar.setVisibility(View.VISIBLE);
        mArrowImageView.setVisibility(View.GONE);
        mTipsTextView.setText(R.string.refreshing);
        if (mRefreshListener != null)
            mRefreshListener.onRefresh();
    }

    public void onRefreshComplete() {
        // The only way out of REFRESHING; until it is called, pulls are ignored.
        mState = DONE;
        mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
        mProgressBar.setVisibility(View.GONE);
        mArrowImageView.setVisibility(View.VISIBLE);
        mTipsTextView.setText(R.string.refresh_done);
        mLastUpdatedTextView.setText(getResources().getString(R.string.last_refresh)
                + DateFormat.getDateTimeInstance().format(new Date()));
    }

    /**
     * true: the footer is ready for another page. false: it shows "no more" and taps do nothing.
     */
    public void onMoreComplete(boolean hasMore) {
        // mMoreable is left alone, so the footer stays visible showing either "more" or "no more".
        mMoreProgressBar.setVisibility(View.GONE);
        if (hasMore) {
            mMoreState = MORE_READY;
            mMoreTextView.setText(R.string.more);
        } else {
            mMoreState = MORE_NO_MORE;
            mMoreTextView.setText(R.string.no_more);
        }
    }
}
