/*
 * Pairs a pager position with its fragment; the adapter hands these holders to the ViewPager as
 * item keys, so two holders can share one fragment.
 */
package unnamed;

import android.app.Fragment;

public class PageHolder
{
	final MainPagerAdapter owner;
	final Fragment fragment;
	final int position;
	public PageHolder(final MainPagerAdapter owner_, final Fragment fragment_, final int position_)
	{
		owner = owner_;
		fragment = fragment_;
		position = position_;
	}
	public Fragment getFragment()
	{
		return fragment;
	}
	public int getPosition()
	{
		return position;
	}
}
