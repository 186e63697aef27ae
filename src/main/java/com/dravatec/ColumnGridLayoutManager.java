package com.dravatec;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView.LayoutManager that lays out elements in multiple columns
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * The weak reference to the RecyclerView this layout manager is connected to.
	 * It is weak to avoid leaking the view. */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/**
	 * The span count last set on this layout manager. */
	protected int spanCount;


	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * GlobalLayoutListener that sets the span count once the RecyclerView has been laid out
	 * and its width is known. It removes itself after the first layout. */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		/**
		 * The RecyclerView with which to fetch the layout manager and set the span count.
		 */
		private RecyclerView recyclerView;


		/**
		 * Constructor.
		 * @param recyclerView The recycler view whose layout manager's span count should be set.
		 */
		public ColumnLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}


		@SuppressWarnings("deprecation")
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void onGlobalLayout()
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// The listener removes itself first so it runs only once. The removal method
				// depends on the API level.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// This assumes the RecyclerView still uses a GridLayoutManager.
			final GridLayoutManager layoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());

			// spanCount is the count last set, which may be one computed earlier, so each
			// recompute starts from it.
			layoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}


	/**
	 * Calculate the desired column count based on the width of the RecyclerView.
	 * On tablets, the count is chosen from the given count up to eight more columns, so that
	 * the column width comes closest to the screen width divided by the given count.
	 * @param columnCount The preferred column count. It is returned unchanged if the
	 *                    RecyclerView is not reachable, not yet laid out, or not on a tablet.
	 */
	protected final int computeSpanCount(int columnCount)
	{
		int calcColumnCount = columnCount;

		final RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null)
		{
			return calcColumnCount;
		}
		else
		{
			// The width is 0 before layout. The listener repeats this computation once the width
			// is known.
			if (recyclerView.getWidth() == 0)
			{
				// can't get the width until the view is laid out
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
				return calcColumnCount;
			}

			Context context = recyclerView.getContext();

			if (DisplayUtils.isTablet(context)) // device is a tablet
			{
				int viewWidth = recyclerView.getWidth();

				// The column width aimed for: the screen width shared among the preferred columns
				int targetColumnWidth = DisplayUtils.getScreenWidth(context) / columnCount;

				int minDiff = Integer.MAX_VALUE;
				int lastDiff = Integer.MAX_VALUE;

				// The candidates run from columnCount to columnCount + 8.
				for (int extraColumns = 0; extraColumns < 9; extraColumns++)
				{
					int candidateCount = columnCount + extraColumns;
					int diff = Math.abs(viewWidth / candidateCount - targetColumnWidth);

					if (diff < minDiff)
					{
						calcColumnCount = candidateCount;
						minDiff = diff;
					}
					else if (diff > lastDiff)
					{
						// The differences only grow from here on
						return calcColumnCount;
					}

					lastDiff = diff;
				}

				return calcColumnCount;
			}

			return calcColumnCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		// Use a WeakReference to the RecyclerView view so that the GlobalLayoutListener's handler
		// can get back to setSpanCount()
		recyclerViewRef = new WeakReference<>(view);

		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		// After detaching, computeSpanCount returns its argument unchanged.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		// The count is recorded so that reattaching and the layout listener start from it.
		this.spanCount = spanCount;
	}
}
