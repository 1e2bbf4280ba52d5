package com.evvonix.rechargelibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports a pull down (header) or a pull up (footer) over its content. The
 * listener does the work and calls onHeaderRefreshComplete / onFooterRefreshComplete when done.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private final int mTouchSlop;
	/** A pull counts once it is this far past the touch slop. */
	private final int mPullDistance;
	private float mDownY;
	private boolean mRefreshing;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public void onHeaderRefreshComplete() {
		mRefreshing = false;
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = e.getY();
		}
		// Only a vertical drag is taken from the children; taps still reach the buttons.
		return e.getAction() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - mDownY) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = e.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float dy = e.getY() - mDownY;
			if (!mRefreshing && dy > mTouchSlop + mPullDistance && mOnHeaderRefreshListener != null) {
				mRefreshing = true;
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (!mRefreshing && -dy > mTouchSlop + mPullDistance && mOnFooterRefreshListener != null) {
				mRefreshing = true;
				mOnFooterRefreshListener.onFooterRefresh(this);
			}
			return true;
		default:
			return true;
		}
	}
}
