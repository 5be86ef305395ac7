/*
 * Shows an adapter's items side by side in one horizontally scrolling row, building one view per
 * item each time setAdapter is called and replacing any earlier set.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * @brief horizontally scrolling list of the views its adapter gives (the screenshot strip of
 *        APKDetailActivity)
 */
public class HorizontalListView extends HorizontalScrollView {
	private LinearLayout m_objItems; // the items side by side

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// HorizontalScrollView takes a single direct child, so every item goes into this
		// LinearLayout, whose default orientation is horizontal.
		m_objItems = new LinearLayout(context);
		addView(m_objItems);
	}

	/**
	 * @brief show one view from the adapter for each of its items
	 */
	public void setAdapter(ListAdapter objAdapter) {
		m_objItems.removeAllViews();
		for (int i = 0; i < objAdapter.getCount(); i++) {
			// No convert view is passed, so each item view is built fresh, and the row only
			// changes when setAdapter is called again.
			m_objItems.addView(objAdapter.getView(i, null, m_objItems));
		}
	}
}
