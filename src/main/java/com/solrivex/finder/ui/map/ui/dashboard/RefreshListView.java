/*
 * ListView with pull-to-refresh. The header is hidden by a negative top padding equal to its
 * height, and a drag while the list is at its top moves that padding with the finger. A state
 * machine with the states NONE, PULL, RELEASE and REFRESHING sets the tip text. Lifting the finger
 * in RELEASE switches to REFRESHING, pins the header fully open and calls the listener. The caller
 * must then call refreshComplete to hide the header and allow new pulls.
 */
package com.solrivex.finder.ui.map.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrivex.finder.R;

/**
 * 下拉刷新的ListView：顶部有一个隐藏的头部，下拉超过头部高度后松开即回调 onRefresh，
 * 数据加载完后由调用方调用 refreshComplete 收起头部。
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * NONE hides the header, PULL and RELEASE follow the finger, and REFRESHING holds the header
     * at padding 0 until refreshComplete.
     */
    private static final int NONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
    private View header;
    private TextView tip;
    /**
     * Measured once in init; used both as the hidden offset and as the base of the release
     * threshold.
     */
    private int headerHeight;
    private int firstVisibleItem;
    /**
     * Set only by a down event while the first row is visible and no refresh is running; moves are
     * ignored unless it is true.
     */
    private boolean canPull;
    /**
     * Y position of the down event; the drag distance is measured from here.
     */
    private int startY;
    private int state = NONE;
    private IRefreshListener refreshListener;

    public interface IRefreshListener {
        void onRefresh();
    }

    public RefreshListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        header = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
        tip = header.findViewById(R.id.refresh_tip);
        // measure(0, 0) is an UNSPECIFIED measure, which gives the header's natural height before
        // it has been laid out.
        header.measure(0, 0);
        headerHeight = header.getMeasuredHeight();
        // A negative padding of the full height pushes the header out of view above the list.
        topPadding(-headerHeight);
        // Added as a non-selectable header, so it is position 0 and firstVisibleItem 0 means the
        // list is scrolled to its top.
        addHeaderView(header, null, false);
        setOnScrollListener(this);
    }

    public void setIRefreshListener(IRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    // 刷新完成，收起头部
    public void refreshComplete() {
        // Resetting canPull forces a fresh down event before the next pull can start.
        state = NONE;
        canPull = false;
        refreshViewByState();
    }

    private void topPadding(int top) {
        header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
        header.invalidate();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Tracked so a pull can only start when the list shows its first row.
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A refresh in progress blocks new pulls.
                if (firstVisibleItem == 0 && state != REFRESHING) {
                    canPull = true;
                    startY = (int) ev.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting in RELEASE starts a refresh, lifting in PULL snaps the header shut, and
                // lifting in NONE or REFRESHING changes nothing.
                if (state == RELEASE) {
                    state = REFRESHING;
                    refreshViewByState();
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == PULL) {
                    state = NONE;
                    canPull = false;
                    refreshViewByState();
                }
                break;
        }
        // Every event is still passed to ListView, so normal scrolling continues alongside the
        // pull.
        return super.onTouchEvent(ev);
    }

    private void onMove(MotionEvent ev) {
        if (!canPull) {
            return;
        }
        // Example with headerHeight 100: a drag of 150 gives top 50, so the header is fully shown
        // with 50 px of padding above its content.
        int space = (int) ev.getY() - startY;
        int top = space - headerHeight;
        switch (state) {
            case NONE:
                // Any downward drag enters PULL; padding follows the finger only from the next
                // move.
                if (space > 0) {
                    state = PULL;
                    refreshViewByState();
                }
                break;
            case PULL:
                topPadding(top);
                // The threshold is the header height plus 30 px; with a height of 100, a drag of
                // 131 switches to RELEASE.
                if (space > headerHeight + 30) {
                    state = RELEASE;
                    refreshViewByState();
                }
                break;
            case RELEASE:
                topPadding(top);
                // Dragging back to or above the start point cancels the pull and hides the header.
                // Dropping below height + 30 returns to PULL, while exactly 130 for a height of
                // 100 stays in RELEASE.
                if (space <= 0) {
                    state = NONE;
                    canPull = false;
                    refreshViewByState();
                } else if (space < headerHeight + 30) {
                    state = PULL;
                    refreshViewByState();
                }
                break;
        }
    }

    private void refreshViewByState() {
        switch (state) {
            case NONE:
                // Only NONE and REFRESHING set the padding; in PULL and RELEASE it is left to
                // onMove.
                topPadding(-headerHeight);
                break;
            case PULL:
                tip.setText("下拉可以刷新");
                break;
            case RELEASE:
                tip.setText("松开可以刷新");
                break;
            case REFRESHING:
                topPadding(0);
                tip.setText("正在刷新...");
                break;
        }
    }
}
