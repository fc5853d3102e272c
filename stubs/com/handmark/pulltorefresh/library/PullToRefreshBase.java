// Stand-in for Chris Banes' Android-PullToRefresh library (com.handmark.pulltorefresh, not served
// by any registry): a vertical layout holding a progress bar and the refreshable view. Pulling the
// content past its edge (or setRefreshing(true)) starts a refresh and calls the OnRefreshListener;
// onRefreshComplete ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final ProgressBar mProgress;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content is scrolled to its first row (start) or last row (end). */
	protected abstract boolean isReadyForPull(boolean fromStart);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Shows the progress bar; when starting a refresh, calls the listener. */
	public final void setRefreshing(boolean refreshing) {
		if (refreshing && !mRefreshing) {
			mRefreshing = true;
			mProgress.setVisibility(VISIBLE);
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			}
		} else if (!refreshing) {
			onRefreshComplete();
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mProgress.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float pulled = event.getY() - mDownY;
				float threshold = getHeight() / 4f;
				boolean fromStart = mMode == Mode.PULL_FROM_START;
				if (!mRefreshing && mOnRefreshListener != null
						&& (fromStart ? pulled : -pulled) > threshold && isReadyForPull(fromStart)) {
					setRefreshing(true);
				}
				break;
		}
		return false;
	}
}
