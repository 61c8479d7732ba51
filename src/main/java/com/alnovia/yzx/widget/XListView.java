/*
 * Turns vertical finger drags into header growth while the list rests at its top, and a release
 * past the threshold into a refresh; onScroll and the footer's click start load-more. The
 * refreshing and loading flags stop either from starting twice until stopLoad clears them, and the
 * header's size changes only through setHeaderHeight, which also swaps the pull and release hints.
 */
package com.alnovia.yzx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. The header is added in the
 * constructor, so it is always list position 0 and the caller's rows start at position 1.
 * Pulling down at the top calls onRefresh; reaching or tapping the footer while load-more is on
 * calls onLoadMore. stopLoad puts both back to rest.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

	/**
	 * A pull moves the header by half the finger's distance.
	 */
	private static final float OFFSET_RATIO = 2f;
	/**
	 * The header height, in dp, that a pull must reach for a refresh.
	 */
	private static final int REFRESH_DP = 60;

	private LinearLayout header, footer;
	private TextView headerTv, footerTv;
	/**
	 * REFRESH_DP in pixels: 60 dp at density 2 gives 120 px.
	 */
	private int refreshHeight;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private float lastY = -1;
	/**
	 * Pull refresh starts on and load-more off; atBottom keeps the last onScroll result so
	 * load-more fires once per arrival at the bottom.
	 */
	private boolean pullRefresh = true, pullLoad, refreshing, loading, atBottom;
	private IXListViewListener listener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHeight = (int) (REFRESH_DP * getResources().getDisplayMetrics().density);
		// The rows are containers: a ListView measures a row of height 0 as wrap_content, while a
		// LinearLayout keeps a child of height 0 (or gone) at 0.
		header = new LinearLayout(context);
		headerTv = newHint(context, "下拉刷新");
		header.addView(headerTv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		footer = new LinearLayout(context);
		footerTv = newHint(context, "查看更多");
		footerTv.setVisibility(View.GONE);
		footer.addView(footerTv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		footer.setOnClickListener(this);
		// The footer row stays even while load-more is off; a tap then does nothing, since
		// startLoadMore checks pullLoad.
		addFooterView(footer, null, false);
		// Bottom detection lives in this listener; setting another scroll listener on the list
		// replaces it.
		super.setOnScrollListener(this);
	}

	private TextView newHint(Context context, String text) {
		TextView tv = new TextView(context);
		int pad = refreshHeight / 4;
		tv.setPadding(0, pad, 0, pad);
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		return tv;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefresh = enable;
		// During a refresh the header stays open until stopLoad.
		if (!enable && !refreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		// Clears a load in progress so the next bottom or tap can start one.
		loading = false;
		footerTv.setText("查看更多");
		footerTv.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Ends a refresh or a load-more: the header closes and the footer shows its tap hint again.
	 */
	public void stopLoad() {
		refreshing = false;
		loading = false;
		setHeaderHeight(0);
		footerTv.setText("查看更多");
	}

	private int getHeaderHeight() {
		return headerTv.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerTv.getLayoutParams();
		lp.height = Math.max(height, 0);
		headerTv.setLayoutParams(lp);
		if (!refreshing) {
			// The release hint shows from refreshHeight up, the pull hint below it.
			headerTv.setText(lp.height >= refreshHeight ? "松开刷新" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		if (pullLoad && !loading) {
			loading = true;
			footerTv.setText("正在加载");
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// No DOWN was seen for this gesture, so the first MOVE only sets the reference point
			// and dy is 0.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Opening needs a downward move at the top; once open, upward moves shrink it again.
			if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (dy > 0 || getHeaderHeight() > 0)) {
				// The header follows half the finger's travel: 40 px down adds 20 px, so a 120 px
				// threshold needs 240 px of drag.
				setHeaderHeight(getHeaderHeight() + (int) (dy / OFFSET_RATIO));
			}
			break;
		default:
			// UP or CANCEL: a pull past the refresh height starts a refresh, any other closes.
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				// CANCEL never refreshes, even past the threshold; a refresh snaps the header to
				// exactly refreshHeight.
				if (pullRefresh && ev.getAction() == MotionEvent.ACTION_UP
						&& getHeaderHeight() >= refreshHeight) {
					refreshing = true;
					headerTv.setText("正在刷新");
					setHeaderHeight(refreshHeight);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Always passed on, so the list keeps scrolling as usual during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * A tap on the footer row.
	 */
	@Override
	public void onClick(View v) {
		startLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Load-more starts when scrolling brings the last row into sight, once each time it does. A
	 * list whose rows all fit, so that its first row still shows, waits for a tap instead.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// The total counts the header and footer too: with 10 rows it is 12, and first 5 with 7
		// visible reaches 12, so bottom is true; firstVisibleItem > 0 keeps an unscrolled list
		// from loading.
		boolean bottom = firstVisibleItem > 0
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		if (bottom && !atBottom) {
			startLoadMore();
		}
		atBottom = bottom;
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
