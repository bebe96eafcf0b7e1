// Stand-in for the AndBase pull-to-refresh container (com.ab.view.pullview.AbPullToRefreshView): a vertical
// LinearLayout that reports a pull down at the top (refresh) and a pull up at the bottom (load more) of its
// first child; each works only while enabled and is not reported again until its finish call.
package com.ab.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class AbPullToRefreshView extends LinearLayout {
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(AbPullToRefreshView view);
	}

	public interface OnFooterLoadListener {
		void onFooterLoad(AbPullToRefreshView view);
	}

	private OnHeaderRefreshListener headerListener;
	private OnFooterLoadListener footerListener;
	private boolean pullRefreshEnable = true;
	private boolean loadMoreEnable = true;
	private boolean busy;
	private final int touchSlop;
	private float downY;

	public AbPullToRefreshView(Context context) {
		this(context, null);
	}

	public AbPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		footerListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setLoadMoreEnable(boolean enable) {
		loadMoreEnable = enable;
	}

	public void onHeaderRefreshFinish() {
		busy = false;
	}

	public void onFooterLoadFinish() {
		busy = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		}
		return event.getAction() == MotionEvent.ACTION_MOVE && pull(event.getY() - downY) != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int pull = pull(event.getY() - downY);
			if (pull != 0) {
				busy = true;
				if (pull > 0) {
					headerListener.onHeaderRefresh(this);
				} else {
					footerListener.onFooterLoad(this);
				}
			}
		}
		return true;
	}

	/** 1 for an enabled pull down at the top, -1 for an enabled pull up at the bottom, else 0. */
	private int pull(float dy) {
		View child = getChildAt(0);
		if (busy) {
			return 0;
		}
		if (dy > touchSlop && pullRefreshEnable && headerListener != null
				&& (child == null || !child.canScrollVertically(-1))) {
			return 1;
		}
		if (dy < -touchSlop && loadMoreEnable && footerListener != null
				&& (child == null || !child.canScrollVertically(1))) {
			return -1;
		}
		return 0;
	}
}
