/*
 * Overlays a list with a pinned section header that follows scrolling. The list and a header
 * container are both aligned to the top of this layout, so the container draws over the first
 * rows. An inner scroll listener works out which item sits under the header's bottom edge. It asks
 * the ItemListAdapter for section kind, enabled state and category data. It then rebuilds the
 * header view, slides it or resizes the container. Scroll events are forwarded to an optional
 * outside listener and item clicks go to the adapter. No pinning work is done until the first
 * scroll-state change.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class HeaderListView extends RelativeLayout {
	private ScrollMetricsListView listView;
	private View headerView;
	private RelativeLayout headerContainer;
	/**
	 * Also receives list item clicks, so setAdapter must be called before any scroll can reach the
	 * header logic that uses it.
	 */
	private ItemListAdapter headerAdapter;
	private AbsListView.OnScrollListener scrollListener;

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		listView = new ScrollMetricsListView(getContext(), attrs);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_TOP);
		listView.setLayoutParams(params);
		listView.setOnScrollListener(new HeaderScrollListener());
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (headerAdapter != null)
					headerAdapter.onItemClick(parent, view, position, id);
			}
		});
		addView(listView);
		
		headerContainer = new RelativeLayout(getContext());
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_TOP);
		headerContainer.setLayoutParams(params);
		// Bottom gravity keeps the header at the container's lower edge while the container height
		// changes.
		headerContainer.setGravity(Gravity.BOTTOM);
		addView(headerContainer);
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public void setAdapter(ItemListAdapter adapter) {
		headerAdapter = adapter;
		listView.setAdapter(adapter);
	}
	
	/**
	 * Stored, not installed on the list, because the internal listener forwards every event to it.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}
	
	protected class ScrollMetricsListView extends ListView {
		public ScrollMetricsListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected int computeVerticalScrollExtent() {
			return super.computeVerticalScrollExtent();
		}

		@Override
		protected int computeVerticalScrollOffset() {
			return super.computeVerticalScrollOffset();
		}

		@Override
		protected int computeVerticalScrollRange() {
			return super.computeVerticalScrollRange();
		}
		
	}

	private class HeaderScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Adapter position last under the header; -1 makes the first computed position count as a
		 * downward move.
		 */
		private int lastPosition = -1;
		/**
		 * Sign of the last position change: positive toward later items, negative toward earlier
		 * ones.
		 */
		private int scrollDirection = 0;
		private int section = 0;
		private AlphaAnimation animation = new AlphaAnimation(1, 0);
		private View headerChild;
		private View nextHeader;
		private int prevHeight;
		private int headerHeight;
		private boolean pinning = false;
		private boolean pinned = false;
		private int pendingSection = -1;
		private boolean pushing = false;
		private boolean scrolled = false;

		/**
		 * Rebuilds the overlay for the given adapter position, reusing the previous header view as
		 * the convert view. It sizes the container to the view's measured height, or collapses the
		 * container to zero when that position is not enabled.
		 */
		private void updateHeaderView(int position) {
			// Remove previous header view
			if (headerContainer.getChildAt(0) != null) {
				headerContainer.removeViewAt(0);
			}

			if (headerAdapter.isItemEnabled(position)) {
				// (re)fetch the header view
				headerView = headerAdapter.createItemView(position, headerView, headerContainer);
				headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// Measures at the container's exact width with unbounded height, so the header's
				// natural height is known before the next layout pass.
				headerView.measure(MeasureSpec.makeMeasureSpec(headerContainer.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				headerContainer.getLayoutParams().height = headerView.getMeasuredHeight();
				headerView.scrollTo(0, 0);
				headerContainer.scrollTo(0, 0);

				// Insert the header
				headerContainer.addView(headerView, 0);
			} else {
				headerContainer.getLayoutParams().height = 0;
				headerContainer.scrollTo(0, 0);
			}
		}

		/**
		 * Walks the visible children from the top, adding heights until the running bottom reaches
		 * the header height. It returns the last child counted. Example: header 100, first child
		 * top -30 and height 80, second height 80: the offsets run -30, 50, 130, so two children
		 * are counted and the result is firstVisibleItem + 1.
		 */
		private int computeHeaderPosition(int firstVisibleItem, int visibleItemCount) {
			if (visibleItemCount == 0)
				return -1;

			// Top entry logic -- one enabled entry intersecting with the top of the listView
			int pos = firstVisibleItem, topLimit = headerContainer.getHeight(), visibleChildCount = 0, offset = listView.getChildAt(0).getTop();
			while (visibleChildCount < visibleItemCount && offset < topLimit) {
				visibleChildCount++;
				offset += listView.getChildAt(visibleChildCount - 1).getHeight();
			}
			// When nothing is counted (a top at or below the limit) this keeps the result at
			// firstVisibleItem instead of one less.
			pos = Math.max(pos, firstVisibleItem + visibleChildCount -1);

			return pos;
		}

		private void pinSection(int newSection) {
			pinning = false;
			updateHeaderView(newSection);
			headerContainer.requestLayout();
			pendingSection = newSection;
		}

		/**
		 * Captures the heights to interpolate between: the outgoing item's height when moving
		 * down, or the previous section's header height when moving up. pinned becomes true only
		 * when a header child exists and both heights are positive.
		 */
		private void updatePinState(int position, int firstVisibleItem) {
			if (scrollDirection > 0) {
				prevHeight = (position >= firstVisibleItem) ? listView.getChildAt(position - firstVisibleItem).getMeasuredHeight() : 0;
			}
			headerChild = headerContainer.getChildAt(0);
			headerHeight = ((headerChild != null) ? headerChild.getMeasuredHeight() : headerContainer.getHeight());
			if (scrollDirection < 0) {
				// Skips refetching when the previous section is already the pending one.
				if (pendingSection != (section - 1)) {
					updateHeaderView(Math.max(0, section - 1));
					nextHeader = headerContainer.getChildAt(0);
				}
				prevHeight = (headerContainer.getChildCount() > 0) ? headerContainer.getChildAt(0).getMeasuredHeight(): 0;
				headerContainer.scrollTo(0, headerHeight);
			}
			pinned = (headerChild != null && headerHeight > 0 && prevHeight > 0);
		}

		private void resetPinState() {
			pinning = true;
			pinned = false;
			pendingSection = -1;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (scrollListener != null) {
				scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			if (!scrolled) {
				return;
			}
			// Converts to an adapter position by excluding ListView header views; while those are
			// still on screen the overlay is cleared.
			firstVisibleItem -= listView.getHeaderViewsCount();
			if (firstVisibleItem < 0) {
				headerContainer.removeAllViews();
				return;
			} else if (visibleItemCount > 0){
				if (firstVisibleItem == 0 && headerContainer.getChildAt(0) == null) {
					// First time we got a view, should probably have a header view in the first position
					updateHeaderView(0);
					pendingSection = 0;
				}
			}

			int headerPosition = computeHeaderPosition(firstVisibleItem, visibleItemCount);

			if (totalItemCount > 0 && headerPosition != lastPosition) {
				// Working out scroll direction
				scrollDirection = headerPosition - lastPosition;

				section = headerAdapter.getItemKind(headerPosition);
				boolean headerEnabled = headerAdapter.isItemSelectable(headerPosition);
				boolean prevSectionEnabled = headerAdapter.isItemEnabled(section - 1);
				boolean nextSectionEnabled = headerAdapter.isItemEnabled(section + 1);
				boolean sectionEnabled = headerAdapter.isItemEnabled(section);
				boolean lastItemInCategory = headerAdapter.getLayoutResId(headerPosition) == headerAdapter.getItemCategory(section) - 1;
				boolean nextHasCategory = headerAdapter.getItemCategory(section - 1) > 0;
				boolean hasPseudoCategory = headerAdapter.getLayoutResId(headerPosition) == 0 && !sectionEnabled && prevSectionEnabled && headerPosition != firstVisibleItem;
				boolean gotoNextSection = lastItemInCategory && sectionEnabled && !nextSectionEnabled && headerPosition == firstVisibleItem && Math.abs(listView.getChildAt(0).getTop()) >= listView.getChildAt(0).getHeight() / 2;

				pushing = false;

				// Ascertain if header should be reinstated
				if (headerEnabled && !prevSectionEnabled && firstVisibleItem >= 0) {
					pinSection((scrollDirection < 0) ? section - 1 : section);
				} else if ((headerEnabled && firstVisibleItem > 0) || hasPseudoCategory) {
					if (!nextHasCategory) pinSection(section - 1);
					resetPinState();
				} else if (gotoNextSection) {
					pushing = true;
				} else if (pendingSection != section) {
					pinSection(section);
				}
				lastPosition = headerPosition;
			}

			if (pinning) {
				int internalOffset = 0, visibleTop = ((headerPosition >= firstVisibleItem) ? listView.getChildAt(headerPosition - firstVisibleItem).getTop() : 0);

				if (!pinned) updatePinState(headerPosition, firstVisibleItem);

				if (pinned) {
					// The header height is interpolated in proportion to how far the item has
					// scrolled. Example: direction 1, headerHeight 100, prevHeight 60, visibleTop
					// -30 gives 40*30/100 = 12, plus 60 = 72.
					internalOffset = scrollDirection * (headerHeight - prevHeight) * Math.abs(visibleTop) / (((scrollDirection < 0) ? prevHeight : headerHeight));
					internalOffset += (scrollDirection > 0) ? prevHeight : headerHeight;
				}

				// The container is scrolled only when the item's top is above internalOffset, and
				// by that distance; otherwise the scroll stays 0.
				headerContainer.scrollTo(0, -Math.min(0, visibleTop - internalOffset));

				// Keeps the header at a valid height when not pushing.
				if (pinned && internalOffset != headerContainer.getLayoutParams().height) {
					View child = ((scrollDirection < 0) ? nextHeader : headerChild);
					RelativeLayout.LayoutParams childLayoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
					childLayoutParams.topMargin = internalOffset - childLayoutParams.height;
					headerContainer.getLayoutParams().height = internalOffset;
					headerContainer.requestLayout();
				}
			}

			if (pushing) {
				if (pendingSection != section) {
					updateHeaderView(section);
					pendingSection = section + 1;
				}
				// Slides the header up so its bottom meets the first row's bottom. Example:
				// container 100, row height 80 at top -40 gives a scroll of 60.
				headerContainer.scrollTo(0, headerContainer.getLayoutParams().height - (listView.getChildAt(0).getHeight() + listView.getChildAt(0).getTop()));
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollListener != null) {
				scrollListener.onScrollStateChanged(view, scrollState);
			}
			// Set on the first scroll-state change; until then onScroll only forwards events.
			scrolled = true;
		}
	}
}
