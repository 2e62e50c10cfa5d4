/*
 * Keeps the main pager on its middle pages and records in activity.fragmentType which page is
 * showing.
 */
package unnamed;

import android.support.v4.view.ViewPager;

import ru.dranotra.agroslalom.activities.MainActivity;

public class MainPagerListener implements ViewPager.OnPageChangeListener
{
	final MainActivity activity;
	public MainPagerListener(final MainActivity activity_)
	{
		activity = activity_;
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(final int position)
	{
		switch(position)
		{
			// Edge page 0 jumps without animation to page 3, which shows the same work fragment,
			// and page 4 jumps to page 1, so swiping seems to wrap around.
			case 0 :
				MainActivity.getPager(activity).setCurrentItem(3, false);
				break;
			case 1 :
				// Only middle pages store a code here; for edge pages, the jump's own selection of
				// a middle page sets it.
				activity.fragmentType = 1;
				break;
			case 2 :
				activity.fragmentType = 2;
				break;
			case 3 :
				activity.fragmentType = 5;
				break;
			case 4 :
				MainActivity.getPager(activity).setCurrentItem(1, false);
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state)
	{
	}
}
