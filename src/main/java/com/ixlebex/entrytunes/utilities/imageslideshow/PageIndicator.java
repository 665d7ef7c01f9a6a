/*
 * Page indicator contract: it is itself a page-change listener, is bound to a ViewPager,
 * optionally at a start page, and is refreshed when pages change.
 */
package com.ixlebex.entrytunes.utilities.imageslideshow;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

	public void setViewPager(ViewPager view);

	public void setViewPager(ViewPager view, int initialPosition);

	public void notifyDataSetChanged();

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	public void setCurrentItem(int item);

}
