/*
 * Feeds fragments to the main ViewPager through one shared FragmentTransaction. instantiateItem
 * and destroyItem queue attach, add and detach on it, and finishUpdate commits it, so the pager's
 * item calls must be followed by finishUpdate. Only positions 1 to 3 place fragments in the
 * container, while the edge copies at 0 and 4 are pages MainPagerListener jumps away from.
 * setPrimaryItem moves menu visibility and the visibility callback to the fragment being shown.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.dranotra.agroslalom.activities.MainActivity;

/**
 * Five pages over three fragments. Pages 0 and 3 share the work fragment; pages 1 and 4 share the
 * navigation fragment; page 2 is Home.
 */
public class MainPagerAdapter extends PagerAdapter
{
	final MainActivity activity;
	final boolean enabled;
	/**
	 * Raw list of PageHolder indexed by page position; getPage casts each entry back.
	 */
	List pages = new ArrayList();
	WorkFragment workFragment;
	/**
	 * Begun lazily by instantiateItem or destroyItem, then committed and reset to null in
	 * finishUpdate.
	 */
	private FragmentTransaction transaction = null;
	private Fragment currentPrimary = null;
	private final FragmentManager fragmentManager;

	public MainPagerAdapter(final MainActivity activity_, final FragmentManager fm_)
	{
		enabled = true;
		activity = activity_;
		fragmentManager = fm_;
		NavigationFragment navigation = new NavigationFragment();
		MainFragment home = new MainFragment();
		workFragment = new WorkFragment();
		pages.add(new PageHolder(this, workFragment, 0));
		pages.add(new PageHolder(this, navigation, 1));
		pages.add(new PageHolder(this, home, 2));
		pages.add(new PageHolder(this, workFragment, 3));
		pages.add(new PageHolder(this, navigation, 4));
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position)
	{
		if(transaction == null)
		{
			transaction = fragmentManager.beginTransaction();
		}
		// Edge pages reuse the fragments already placed for pages 3 and 1, so they add nothing,
		// since one fragment instance can be added only once.
		if(position > 0 && position < 4)
		{
			final long itemId = position;

			// Do we already have this fragment?
			String name = makeFragmentTag(container.getId(), itemId);
			// The tag joins the container id and the position (container 5, page 2 gives
			// "android:switcher:5:2"), so a fragment the manager still holds is reattached rather
			// than added twice.
			Fragment fragment = fragmentManager.findFragmentByTag(name);
			if(fragment != null)
			{
				transaction.attach(fragment);
			}
			else
			{
				fragment = getPage(position).getFragment();
				transaction.add(container.getId(), fragment, makeFragmentTag(container.getId(), itemId));
			}
			// A newly attached fragment starts with its menu hidden until setPrimaryItem makes it
			// the primary one.
			if(fragment != currentPrimary)
			{
				fragment.setMenuVisibility(false);
			}
		}
		// The PageHolder, not the fragment, is the pager's key object, and isViewFromObject and
		// setPrimaryItem unwrap it.
		return getPage(position);
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object)
	{
		if(transaction == null)
		{
			transaction = fragmentManager.beginTransaction();
		}
		Fragment fragment = ((PageHolder) object).getFragment();
		// Edge pages detach nothing, so the shared fragment stays attached for its middle-page
		// copy.
		if(position > 0 && position < 4)
		{
			transaction.detach(fragment);
		}
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int position, final Object object)
	{
		Fragment fragment = ((PageHolder) object).getFragment();
		if(fragment != currentPrimary)
		{
			if(currentPrimary != null)
			{
				currentPrimary.setMenuVisibility(false);
				((AgroslalomFragment) currentPrimary).onVisibilityChanged(false);
			}
			if(fragment != null)
			{

				fragment.setMenuVisibility(true);
				((AgroslalomFragment) fragment).onVisibilityChanged(true);
			}
			currentPrimary = fragment;
		}
	}

	@Override
	public void finishUpdate(final ViewGroup container)
	{
		if(transaction != null)
		{
			// commitAllowingStateLoss lets the commit go through after the activity has saved its
			// state instead of throwing.
			transaction.commitAllowingStateLoss();
			transaction = null;
			// The queued attach, add and detach take effect before finishUpdate returns, not on a
			// later main-loop pass.
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object)
	{
		PageHolder holder = (PageHolder) object;
		// The holder at position 0 never claims a view, so the work fragment's view is matched
		// only through page 3's holder.
		return holder.getFragment().getView() == view && holder.getPosition() > 0;
	}

	@Override
	public Parcelable saveState()
	{
		// Returning null means no page state is saved; fragments are found again by tag instead.
		return null;
	}

	@Override
	public void restoreState(final Parcelable state, final ClassLoader loader)
	{
	}

	private String makeFragmentTag(
			final int viewId_,
			final long id_)
	{
		return "android:switcher:" + viewId_ + ":" + id_;
	}

	public PageHolder getPage(final int position_)
	{
		// A position at or past the end of the list gives null.
		return position_ < pages.size() ? (PageHolder) pages.get(position_) : null;
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}

	@Override
	public int getItemPosition(final Object object_)
	{
		// While the activity reports a configuration change, every item counts as gone, so
		// notifyDataSetChanged makes the pager rebuild all pages; otherwise pages stay.
		return activity.configurationChanging ? POSITION_NONE : POSITION_UNCHANGED;
	}

	public WorkFragment getWorkFragment()
	{
		return workFragment;
	}

	public void refreshPages()
	{
		// This recreates pages only while configurationChanging is set, through getItemPosition.
		notifyDataSetChanged();
	}
}
