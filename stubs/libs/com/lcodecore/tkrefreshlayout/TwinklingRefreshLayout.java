// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), written from the app's callers.
// A FrameLayout around the list/grid: a pull down when the content is at its top calls onRefresh,
// a pull up when it is at its bottom calls onLoadMore. Each fires once until finishRefreshing()/finishLoadmore().
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {

    private RefreshListenerAdapter listener;
    private boolean enableRefresh = true;
    private boolean refreshing, loading;
    private float downY;
    private final float threshold; // 触发距离 48dp

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 48 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    public void finishRefreshing() {
        refreshing = false;
    }

    public void finishLoadmore() {
        loading = false;
    }

    // 拉动方向: 1 下拉, -1 上拉, 0 无
    private int pull(float dy) {
        if (dy > threshold && enableRefresh && !canScroll(this, -1)) return 1;
        if (dy < -threshold && !canScroll(this, 1)) return -1;
        return 0;
    }

    // whether a shown view inside can still scroll that way (-1 up, 1 down)
    private static boolean canScroll(View v, int direction) {
        if (v.canScrollVertically(direction)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getVisibility() == VISIBLE && canScroll(c, direction)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull(ev.getY() - downY) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (getChildCount() > 0) getChildAt(0).setTranslationY(dy / 3);
                break;
            case MotionEvent.ACTION_UP:
                int p = pull(dy);
                if (p == 1 && !refreshing && listener != null) {
                    refreshing = true;
                    listener.onRefresh(this);
                } else if (p == -1 && !loading && listener != null) {
                    loading = true;
                    listener.onLoadMore(this);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (getChildCount() > 0) getChildAt(0).setTranslationY(0);
                break;
        }
        return true;
    }
}
